package com.daltetra.dip.code;

/**
 * Registered in the API node's context only; an API node does not reach another node's code envs
 * through it.
 */
public class AutomationNodeCodeEnvsAccessService {
}
