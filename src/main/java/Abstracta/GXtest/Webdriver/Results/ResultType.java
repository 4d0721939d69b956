/*
 * The outcome a step's command sets, written into the report.
 */
package Abstracta.GXtest.Webdriver.Results;

public enum ResultType {
    OK, ERROR
}
