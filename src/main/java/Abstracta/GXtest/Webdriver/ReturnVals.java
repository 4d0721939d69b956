package Abstracta.GXtest.Webdriver;

/**
 * The result of an image comparison.
 */
public class ReturnVals {
    /**
     * Percentage of equal pixels, 0 to 100.
     */
    public int similarity;
    /**
     * Path of the image that marks the differing pixels.
     */
    public String imgRoute;
}
