package com.daltetra.dip.variables;

/** The variables that apply to a lookup. The API node defines none. */
public class VariablesContext {
}
