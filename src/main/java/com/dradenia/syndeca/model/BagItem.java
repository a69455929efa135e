/*
 * A SavedProductItem subtype that adds no members of its own.
 */
package com.dradenia.syndeca.model;

public class BagItem extends SavedProductItem {

}
