/*
 * Holds one drawn annotation, made of an ordered list of points plus style attributes. It
 * serialises the annotation to JSON text for export and hit-tests it against an eraser point.
 * isNearbyTo treats the points either as two opposite corners of a rectangle or as a polyline, and
 * measures each edge with distanceToSegment, which builds on distance. Equality rests on id alone.
 */
package com.lorrero.otc.infra.data_model;

import android.graphics.Point;

import com.lorrero.otc.common.tool.log.OLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Annotation {
    private static final String TAG = "Annotation";
	protected String id = "";
	/**
	 * getDef returns this list itself, so a caller that changes the returned list changes the
	 * annotation.
	 */
	private List<PointAnnotation> def = new ArrayList<PointAnnotation>();
	private String color = "";
	private int width = -1;
	private float opacity = -1;
	private String format = "ACS";
	protected String type = "";
	private String version = "9.1";
	private String shape = "";
	
	public static final float HIGHLIGHTER_OPACITY = 0.3f;
	public static final float LASER_OPACITY = 0.6f;
	/**
	 * Compared with a strict less-than in isNearbyTo, in the same units as the point coordinates.
	 */
	private static final int nearbyDistance = 10;	//distance from a line to be considered as near (erasing)
	
	
	@Override
	public String toString() {
		return "Annotation [id=" + id + ", def=" + def + ", color=" + color + ", width=" + width
				+ ", opacity=" + opacity + ", format=" + format + ", type=" + type + ", version=" + version
				+ ", shape=" + shape + "]";
	}
	
	/**
	 * Builds a length-prefixed record: the JSON text's character count, a comma, the JSON, a comma
	 * and a newline. For example, an 87-character object gives "87,{...},\n".
	 */
	public String getExportAsAnnotationString() {
		JSONObject jsonAnnotation =new JSONObject();
		
		try {
		    // pre-process string to keep a single decimal digit in opacity
		    String o = Float.valueOf(opacity).toString();
		    // Float.toString gives "0.35" for 0.35, which is cut here to "0.3"; the cut truncates
		    // rather than rounds.
		    o = o.substring(0, o.indexOf(".") +2); // +2 to keep . and 1 digit
		    
			// id must hold a decimal integer, because Integer.valueOf throws NumberFormatException
			// otherwise and only JSONException is caught below.
			jsonAnnotation.put("id",Integer.valueOf(id)); 
			jsonAnnotation.put("def",def); 
			jsonAnnotation.put("type",type); 
			// Any opacity other than 1 appends the truncated opacity in percent to the colour. An
			// opacity of 0.6 gives the suffix 60, and the initial -1 gives -100.
			jsonAnnotation.put("color", (opacity != 1)? color + (int) (opacity*100) : color); 
			jsonAnnotation.put("opacity",Float.valueOf(o)); 	
			// Width is exported as a JSON string, not a number.
			jsonAnnotation.put("width",String.valueOf(width)); 
			jsonAnnotation.put("shape",shape); 
			jsonAnnotation.put("version",version); 
			jsonAnnotation.put("format",format); 
		} catch (JSONException e) {
			OLog.getLogger().error(TAG, "problem while building 'jsonAnnotation' json structure !! ("+e.toString()+")");
		}

		// Drops a double quote that sits directly before [ or after ], so a bracketed value the
		// JSON writer emitted as a quoted string appears as a bare array. This applies to every
		// such quote in the text, including quotes inside colour or shape values.
		String lAnnotationStr = jsonAnnotation.toString().replaceAll("\"\\[", "\\[").replaceAll("\\]\"", "\\]");
		
		return lAnnotationStr.length() + ","+lAnnotationStr+",\n" ;
	}
	
	/**
	 * Produces the same JSON shape as getExportAsAnnotationString, with these differences: id is
	 * fixed at -1, there is no opacity key, the colour has no opacity suffix, and there is no
	 * length prefix or trailing newline.
	 */
	public String getExportAsLaserPointer() {
	      JSONObject jsonAnnotation =new JSONObject();
	        
	        try {
	            // pre-process string to keep a single decimal digit in opacity
	            String o = Float.valueOf(opacity).toString();
	            o = o.substring(0, o.indexOf(".") +2); // +2 to keep . and 1 digit
	                                
	            jsonAnnotation.put("id",-1); 
	            jsonAnnotation.put("def",def); 
	            jsonAnnotation.put("type",type); 
	            jsonAnnotation.put("color", color); 
	            jsonAnnotation.put("width",String.valueOf(width)); 
	            jsonAnnotation.put("shape",shape); 
	            jsonAnnotation.put("version",version); 
	            jsonAnnotation.put("format",format); 
	        } catch (JSONException e) {
	            OLog.getLogger().error(TAG, "problem while building 'jsonAnnotation' json structure !! ("+e.toString()+")");
	        }

	        String lAnnotationStr = jsonAnnotation.toString().replaceAll("\"\\[", "\\[").replaceAll("\\]\"", "\\]");
	        
	        OLog.getLogger().verbose(TAG, "<laser> ExportAsLaserPointer()" +lAnnotationStr);
	        
	        return lAnnotationStr;
	    }

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public List<PointAnnotation> getDef() {
		return def;
	}
	
	public void setDef(List<PointAnnotation> def) {
		this.def = def;
	}
	
	public void setDef(PointAnnotation def) {
		this.def = new ArrayList<PointAnnotation>();
		this.def.add(def);
	}

	public String getColor() {
		return color;
	}
	
	public void setColor(String color) {
		this.color = color;
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public float getOpacity() {
		return opacity;
	}
	
	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}
	
	public String getFormat() {
		return format;
	}
	
	public void setFormat(String format) {
		this.format = format;
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getVersion() {
		return version;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Only id takes part, so two annotations with different points or style but the same id are
	 * equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Annotation other = (Annotation) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getShape() {
		return shape;
	}

	public void setShape(String shape) {
		this.shape = shape;
	}

	/**
	 * Inverse x and y values on points of annotation
	 * @param pointAnnotations List of PointAnnotations to inverse the coordinates
	 */
	public static void reverseXY(List<PointAnnotation> pointAnnotations) {

		// The swapped points are gathered in a new list before the caller's list is cleared and
		// refilled. The change therefore happens in place, and the list passed in must be
		// modifiable.
		List<PointAnnotation> newAnnotation = new ArrayList<PointAnnotation>();
		
		for (PointAnnotation p : pointAnnotations) {
			PointAnnotation np = new PointAnnotation(p.y, p.x);
			newAnnotation.add(np);
		}

		pointAnnotations.clear();
		pointAnnotations.addAll(newAnnotation);
	}

	public boolean isNearbyTo(PointAnnotation eraserPoint) {
		boolean res=false;
		
		// A rect uses def[0] and def[1] as opposite corners and ignores any further points; a rect
		// with fewer than two points falls through to the polyline loop.
		if(this.shape.equals("rect") && def.size()>=2){

			// The four tests walk the edges (x0,y0)-(x0,y1)-(x1,y1)-(x1,y0)-(x0,y0). For corners
			// (0,0) and (100,50), an eraser at (50,55) lies 5 from the edge y=50 and counts as
			// near.
			if(distanceToSegment(new PointAnnotation(def.get(0).x,    def.get(0).y), new PointAnnotation(def.get(0).x,   def.get(1).y), eraserPoint) < nearbyDistance)
			{ return true;	}else
			if(distanceToSegment(new PointAnnotation(def.get(0).x,    def.get(1).y), new PointAnnotation(def.get(1).x,   def.get(1).y), eraserPoint) < nearbyDistance)
			{ return true;	}else
			if(distanceToSegment(new PointAnnotation(def.get(1).x,    def.get(1).y), new PointAnnotation(def.get(1).x,   def.get(0).y), eraserPoint) < nearbyDistance)
			{ return true;	}else
			if(distanceToSegment(new PointAnnotation(def.get(1).x,    def.get(0).y), new PointAnnotation(def.get(0).x,   def.get(0).y), eraserPoint) < nearbyDistance)
			{ return true;	}
			
		}else{

			// Checks each consecutive pair of points; with zero or one point the loop never runs
			// and the result is false.
			for(int i=0; i<this.def.size()-1; i++){
				if(distanceToSegment(def.get(i), def.get(i+1), eraserPoint)< nearbyDistance){return true;}
			}
		}
		
		return res;
	}

	// Distance from a point to the segment [start, end], computed from the side lengths of the triangle
	// they form: the perpendicular distance when the projection falls inside the segment,
	// otherwise the distance to the nearest end.
  	private static double distanceToSegment(Point start, Point end,
			Point eraserPoint) {
		
  	    double endToPoint = distance(end, eraserPoint);
  	    double startToPoint = distance(start, eraserPoint);
  	    double segmentLength = distance(start, end);
  	    // A zero-length segment, such as a rect edge whose two corners coincide, would divide by
  	    // zero below, so the distance to start is returned instead.
  	    if (segmentLength == 0.0) {
  	        return startToPoint;
  	    }

  	    // distance from end to the projection of the point on the line
  	    double projection = (endToPoint * endToPoint - startToPoint * startToPoint + segmentLength * segmentLength) / (2.0 * segmentLength);
  	    double result = Math.sqrt(endToPoint * endToPoint - projection * projection);

  	    // Each ratio is the cosine of the triangle's angle at that end, and a value outside [0,1]
  	    // means the perpendicular foot lies beyond that end. With start (0,0) and end (10,0), the
  	    // point (5,3) gives projection 5, result 3 and both ratios 0.86, so 3 is kept. The point
  	    // (15,0) gives projection -5 and endRatio -1, so endToPoint, which is 5, is returned.
  	    double startRatio = (segmentLength - projection) / startToPoint;
  	    double endRatio = projection / endToPoint;

  	    // If the point equals start, startRatio is 0/0 (NaN), which fails both comparisons and so
  	    // enters this branch; endRatio is then 1 and the result stays 0.
  	    if (!(startRatio < 0.0) && !(startRatio > 1.0))
  	    {
  	        if (endRatio < 0.0 || endRatio > 1.0)
  	        {
  	            result = endToPoint;
  	        }
  	    }
  	    else
  	    {
  	        result = startToPoint;
  	    }
 
  	    return result;
  		
	}


	// Euclidean distance between two points
  	private static double distance(Point pa, Point pb) {
		// Point coordinates are ints, so the squared differences are computed in int arithmetic
		// before sqrt widens them to double.
		return Math.sqrt((pb.x-pa.x)*(pb.x-pa.x) + (pb.y-pa.y)*(pb.y-pa.y));
	}

}
