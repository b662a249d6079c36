/*
 * Reuses the lsp4j initialize arguments unchanged, only letting Jackson skip unknown JSON fields.
 */
package com.e1c.g5rt.debugger.adapter.protocol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InitializeRequestArguments extends org.eclipse.lsp4j.debug.InitializeRequestArguments
{
}
