package com.daltetra.dip.variables;

/** Variables layered from the global level down to the project and user levels. */
public class HierarchicalVariablesContext extends VariablesContext {
}
