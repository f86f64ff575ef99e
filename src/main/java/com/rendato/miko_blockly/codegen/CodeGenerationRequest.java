/*
 * Carries one generation job from the caller to the code generator. The fields are final and set
 * only by the constructor, and the callback is how the generated program comes back. The lists are
 * stored as given, not copied, so changes the caller makes afterwards show through the getters.
 */
package com.rendato.miko_blockly.codegen;

import java.util.List;

/**
 * One workspace to turn into code: its XML, the block definition and generator asset files the
 * compiler page needs for it, and the callback that receives the generated program.
 */
public class CodeGenerationRequest {

    private final String mXml;
    private final CodeGeneratorCallback mCallback;
    private final LanguageDefinition mLanguage;
    private final List<String> mBlockDefinitions;
    private final List<String> mGenerators;

    public CodeGenerationRequest(String xml, CodeGeneratorCallback callback, LanguageDefinition language,
                                 List<String> blockDefinitions, List<String> generators) {
        this.mXml = xml;
        this.mCallback = callback;
        this.mLanguage = language;
        this.mBlockDefinitions = blockDefinitions;
        this.mGenerators = generators;
    }

    public String getXml() {
        return mXml;
    }

    public CodeGeneratorCallback getCallback() {
        return mCallback;
    }

    /**
     * Returns the caller's own list, or null if the request was built with null.
     */
    public List<String> getBlockDefinitionsFilenames() {
        return mBlockDefinitions;
    }

    public List<String> getBlockGeneratorsFilenames() {
        return mGenerators;
    }

    public interface CodeGeneratorCallback {
        /**
         * Receives the program the compiler page generated; empty when the workspace held no code.
         */
        void onFinishCodeGeneration(String generatedCode);
    }
}
