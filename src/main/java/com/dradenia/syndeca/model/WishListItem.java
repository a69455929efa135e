/*
 * Adds nothing to SavedProductItem; equality, pricing and display are inherited.
 */
package com.dradenia.syndeca.model;

public class WishListItem extends SavedProductItem {

}
