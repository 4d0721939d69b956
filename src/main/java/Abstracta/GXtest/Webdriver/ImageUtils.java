package Abstracta.GXtest.Webdriver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public class ImageUtils {
    private static final int DIFFERENCE_COLOR = 0xFF0000;

    /**
     * Compares the images pixel by pixel over the larger of their two sizes, so a pixel that only
     * one image has counts as different. Writes, beside the new image, a copy of it with the
     * differing pixels painted red, and returns its path with the percentage of equal pixels.
     */
    public static ReturnVals compareImages(String originalPath, String newPath) {
        Utils.checkFileExists(originalPath);
        Utils.checkFileExists(newPath);
        try {
            BufferedImage original = ImageIO.read(new File(originalPath));
            BufferedImage updated = ImageIO.read(new File(newPath));
            int width = Math.max(original.getWidth(), updated.getWidth());
            int height = Math.max(original.getHeight(), updated.getHeight());
            BufferedImage difference = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            long equalPixels = 0;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    Integer originalPixel = pixelAt(original, x, y);
                    Integer updatedPixel = pixelAt(updated, x, y);
                    if (originalPixel != null && originalPixel.equals(updatedPixel)) {
                        equalPixels++;
                        difference.setRGB(x, y, updatedPixel);
                    } else {
                        difference.setRGB(x, y, DIFFERENCE_COLOR);
                    }
                }
            }
            File newFile = new File(newPath).getAbsoluteFile();
            String baseName = newFile.getName().replaceFirst("\\.[^.]*$", "");
            File differenceFile = new File(newFile.getParentFile(), baseName + "_diff.png");
            ImageIO.write(difference, "png", differenceFile);

            ReturnVals result = new ReturnVals();
            result.similarity = (int) (equalPixels * 100 / ((long) width * height));
            result.imgRoute = differenceFile.getPath();
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Integer pixelAt(BufferedImage image, int x, int y) {
        if (x >= image.getWidth() || y >= image.getHeight())
            return null;
        return image.getRGB(x, y) & 0xFFFFFF;
    }
}
