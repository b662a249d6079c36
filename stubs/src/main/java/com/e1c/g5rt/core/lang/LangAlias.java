// Stand-in for an outside library: the language alias the runtime takes in its start options.
package com.e1c.g5rt.core.lang;

public enum LangAlias
{
    English, Russian
}
