package com.taldavo.model;

/**
 * The "bounds" box of a route. Only the type is used; nothing reads its corners.
 */
public class Bounds {

}
