/*
 * Stand-in for the ZBar bar-code reader's Android binding (net.sourceforge.zbar.ImageScanner):
 * finds QR codes in a grey camera frame. The decoding is ZXing's QRCodeReader over a
 * PlanarYUVLuminanceSource of the frame.
 */
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

public class ImageScanner {

    private final QRCodeReader reader = new QRCodeReader();
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    /**
     * ZBar's scan densities tell how many rows and columns apart it samples the frame. ZXing's
     * QR reader looks at the whole frame, so there is nothing to set.
     */
    public void setConfig(int symbology, int config, int value) {
    }

    /**
     * Decodes the frame.
     *
     * @return the number of codes found (0 or 1); getResults() holds them
     */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        if ("Y800".equals(image.getFormat()) && image.getData() != null) {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.getData(), image.getWidth(),
                    image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
            try {
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                found.add(new Symbol(result.getText()));
            } catch (ReaderException e) {
                // no readable code in this frame
            } finally {
                reader.reset();
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
