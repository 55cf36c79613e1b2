// Stand-in for the LoopBack Android REST client: one route, a path pattern with :name parts and a verb.
package com.strongloop.android.remoting.adapters;

public class RestContractItem {
    private final String pattern;
    private final String verb;

    public RestContractItem(String pattern, String verb) {
        this.pattern = pattern;
        this.verb = verb;
    }

    public String getPattern() {
        return pattern;
    }

    public String getVerb() {
        return verb;
    }
}
