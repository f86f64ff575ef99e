/*
 * The activity receives Unity's Blockly programs through this single method.
 */
package rendato.acattsandroidsdkdemo;

public interface MainActivityCallback {
    /**
     * Unity's two Blockly programs, "solutionXml$!$userXml".
     */
    void getResponse(String response);
}
