package Abstracta.GXtest.Webdriver.Results;

import Abstracta.GXtest.Webdriver.Utils;

/**
 * One reported command. A new step has no result until the command sets it.
 */
public class Step {
    public String Name;
    public String NameAndParams;
    public ResultType Result;
    public String Screenshot;
    public String Html;
    public String Info;
    public String Obtained;
    /**
     * Milliseconds.
     */
    public int Elapsed;

    /**
     * The name is the text before "(", so "Go(http://a)" is named Go.
     */
    public Step(String nameAndParams) {
        NameAndParams = nameAndParams;
        Name = nameAndParams.split("\\(", 2)[0];
    }

    /**
     * A step that carries a caller's message, such as a verify with its text.
     */
    public Step(String name, String message) {
        Name = name;
        NameAndParams = String.format("%s(%s)", name, message);
    }

    public String ToCustomString(Utils.CommandType commandType) {
        StringBuilder line = new StringBuilder(String.format("%s %s: %s in %d ms", commandType, NameAndParams, Result, Elapsed));
        if (!Utils.isNullOrEmpty(Obtained))
            line.append(". Obtained: ").append(Obtained);
        if (!Utils.isNullOrEmpty(Info))
            line.append(". Info: ").append(Info);
        return line.toString();
    }
}
