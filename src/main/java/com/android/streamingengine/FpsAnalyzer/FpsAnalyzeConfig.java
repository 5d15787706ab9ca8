package com.android.streamingengine.FpsAnalyzer;

/** Declared for the build; [capture] fills its behaviour. */
public class FpsAnalyzeConfig {
}
