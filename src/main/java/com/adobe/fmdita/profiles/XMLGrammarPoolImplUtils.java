package com.adobe.fmdita.profiles;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;

/**
 * Grammar pool that caches non-schema grammars but never XML Schema grammars, so each parse
 * resolves schemas again through the catalogs.
 */
public final class XMLGrammarPoolImplUtils extends XMLGrammarPoolImpl
{
    /** An empty grammar set, used for initial return values. */
    private static final Grammar[] INITIAL_GRAMMAR_SET = new Grammar[0];
 
    public XMLGrammarPoolImplUtils()
    {
        super();
    }
 
    public XMLGrammarPoolImplUtils(int initialCapacity)
    {
        super(initialCapacity);
    }
 
    // Return an empty list rather than the actual list
    public Grammar[] retrieveInitialGrammarSet(String grammarType)
    {
        // Parsers start with no preloaded grammars.
        return INITIAL_GRAMMAR_SET;
    }
 
    /**
     * Do not place schema grammars into the pool.
     */
    @Override
    public void putGrammar(Grammar grammar)
    {
        if (grammar instanceof SchemaGrammar) {
            return;
        }
        super.putGrammar(grammar);
    }
 
    /**
     * Disable hashing of schema grammars.
     */
    public int hashCode(XMLGrammarDescription desc)
    {
        if (desc instanceof XSDDescription) {
            // All schema descriptions share one hash. This causes no matches because equals never
            // pairs two of them.
            return -1;
        }
        // Descriptions with the same public id hash alike and compare equal, even when their
        // system ids differ.
        String pid = desc.getPublicId();
        if (pid != null) {
            return pid.hashCode();
        }
        return desc.hashCode();
    }
 
    /**
     * Never treat two schema grammar descriptions as equal.
     */
    public boolean equals(XMLGrammarDescription desc1, XMLGrammarDescription desc2)
    { 
        // Only a pair of two schema descriptions is forced unequal.
        if (desc1 instanceof XSDDescription && desc2 instanceof XSDDescription) {
            return false;
        }
        String pid1 = desc1.getPublicId();
        String pid2 = desc2.getPublicId();
        if (pid1 != null && pid2 != null && pid1.equals(pid2)) {
            return true;
        }
        return desc1.equals(desc2);
    }
}
