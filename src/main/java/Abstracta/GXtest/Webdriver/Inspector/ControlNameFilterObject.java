package Abstracta.GXtest.Webdriver.Inspector;

/**
 * What the page inspector looks for: a control, in a row of a grid (-1 for none), inside a web
 * component (null for the whole page), as a table or as any control.
 */
public class ControlNameFilterObject {
    public String Control;
    public int Row;
    public String WebComponent;
    public boolean IsTable;

    public ControlNameFilterObject(String control, int row, String webComponent, boolean isTable) {
        Control = control;
        Row = row;
        WebComponent = webComponent;
        IsTable = isTable;
    }
}
