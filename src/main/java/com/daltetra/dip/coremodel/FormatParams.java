package com.daltetra.dip.coremodel;

/** Parameters of a data format. Only initialized at start. */
public class FormatParams {
}
