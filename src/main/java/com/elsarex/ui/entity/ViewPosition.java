package com.elsarex.ui.entity;

/**
 * A view's place on screen.
 */
public class ViewPosition {
}
