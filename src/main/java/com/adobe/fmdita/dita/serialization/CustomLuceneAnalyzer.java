package com.adobe.fmdita.dita.serialization;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;

/**
 * Text analyzer of the DITA serialization: splits text into words (Unicode word boundaries,
 * punctuation dropped) and lower-cases them, with no stop words removed.
 */
public class CustomLuceneAnalyzer extends Analyzer {

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // The tokenizer is the source that text is fed into, and the filter is what consumers
        // read, so both are passed.
        Tokenizer source = new StandardTokenizer();
        // No stop-word filter follows, so words such as "the" stay searchable.
        TokenStream filter = new LowerCaseFilter(source);
        return new TokenStreamComponents(source, filter);
    }
}
