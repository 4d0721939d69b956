package Abstracta.GXtest.Webdriver.Inspector;

/**
 * One element the page inspector found.
 */
public class InspectorResult {
    /**
     * The element's id; empty when it has none.
     */
    public String Id;
    public String Value;
    /**
     * -1 for a control; for a table its rows, for a smart or canvas grid its cells.
     */
    public int Rows;
    public boolean Enabled;
}
