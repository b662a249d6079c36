// Stand-in for an outside library: the language alias the IDE sends in the attach request.
package com.e1c.g5rt.utils.common;

public enum LangAlias
{
    English, Russian
}
