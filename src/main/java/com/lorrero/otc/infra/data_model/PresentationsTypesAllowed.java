/*
 * Records which file types may be presented, with one boolean flag per extension, split into
 * document formats and image formats. Every flag defaults to false, so a default-constructed
 * instance allows nothing, and the full constructor sets all eleven at once.
 */
package com.lorrero.otc.infra.data_model;

public class PresentationsTypesAllowed {

	/*
	 * documents
	 */
	private boolean ppt = false;
	private boolean xls = false;
	private boolean doc = false;
	private boolean xlsx = false;
	private boolean pptx = false;
	private boolean docx = false;
	private boolean pdf = false;

	/*
	 * images
	 */
	private boolean jpg = false;
	/**
	 * jpg and jpeg are separate flags, so allowing one does not allow the other.
	 */
	private boolean jpeg = false;
	private boolean png = false;
	private boolean gif = false;

	/**
	 * Leaves all flags false; the setters enable individual types.
	 */
	public PresentationsTypesAllowed() {

	}

	/**
	 * Takes the flags positionally in field order, documents first and then images. All parameters
	 * are boolean, so swapped arguments still compile.
	 */
	public PresentationsTypesAllowed(boolean ppt, boolean xls, boolean doc, boolean xlsx, boolean pptx,
							 boolean docx, boolean pdf, boolean jpg, boolean jpeg, boolean png,
							 boolean gif) {
		super();
		this.ppt = ppt;
		this.xls = xls;
		this.doc = doc;
		this.xlsx = xlsx;
		this.pptx = pptx;
		this.docx = docx;
		this.pdf = pdf;
		this.jpg = jpg;
		this.jpeg = jpeg;
		this.png = png;
		this.gif = gif;
	}

	@Override
	public String toString() {
		// Prints each of the eleven flags with its name, for example "pdf=true", for logs.
		return "PresentationsTypesAllowed [ppt=" + ppt + ", xls=" + xls + ", doc=" + doc
				+ ", xlsx=" + xlsx + ", pptx=" + pptx + ", docx=" + docx + ", pdf=" + pdf + ", jpg=" + jpg
				+ ", jpeg=" + jpeg + ", png=" + png + ", gif=" + gif + "]";
	}

	public boolean isPpt() {
		return ppt;
	}

	public void setPpt(boolean ppt) {
		this.ppt = ppt;
	}

	public boolean isXls() {
		return xls;
	}

	public void setXls(boolean xls) {
		this.xls = xls;
	}

	public boolean isDoc() {
		return doc;
	}

	public void setDoc(boolean doc) {
		this.doc = doc;
	}

	public boolean isXlsx() {
		return xlsx;
	}

	public void setXlsx(boolean xlsx) {
		this.xlsx = xlsx;
	}

	public boolean isPptx() {
		return pptx;
	}

	public void setPptx(boolean pptx) {
		this.pptx = pptx;
	}

	public boolean isDocx() {
		return docx;
	}

	public void setDocx(boolean docx) {
		this.docx = docx;
	}

	public boolean isPdf() {
		return pdf;
	}

	public void setPdf(boolean pdf) {
		this.pdf = pdf;
	}

	public boolean isJpg() {
		return jpg;
	}

	public void setJpg(boolean jpg) {
		this.jpg = jpg;
	}

	public boolean isJpeg() {
		return jpeg;
	}

	public void setJpeg(boolean jpeg) {
		this.jpeg = jpeg;
	}

	public boolean isPng() {
		return png;
	}

	public void setPng(boolean png) {
		this.png = png;
	}

	public boolean isGif() {
		return gif;
	}

	public void setGif(boolean gif) {
		this.gif = gif;
	}

}
