/*
 * Plain value pair with public final fields, stored as given: the script file name first, then the
 * object reference the page hands to its generate call.
 */
package com.rendato.miko_blockly.codegen;

/**
 * The generator language the compiler page uses: the script file that holds it and the
 * javascript object the page's generate call is given, e.g. "Blockly.JavaScript".
 */
public class LanguageDefinition {

    public final String mGeneratorFilename;
    public final String mGeneratorRef;

    public LanguageDefinition(String file, String generatorRef) {
        this.mGeneratorFilename = file;
        this.mGeneratorRef = generatorRef;
    }
}
