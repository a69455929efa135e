/*
 * Describes one element tagged with an ElementType, holding product, widget and link fields, a
 * page, a hit-area polygon and an untyped entity.
 */
package com.dradenia.syndeca.model;

public class ElementModel extends SyndecaModel {

	public enum ElementType {
		none, product, widget, link, any
	}

	public ElementModel() {}

	public ElementType type;
	public String desc;
	public String name;
	public String widgetID;
	public String productID;
	public String style;
	public String url;
	public String text;
	public String page;
	public Boolean isSupported;
	public Boolean isDisabled;
	public ElementWidgetDataModel widgetData;

	public Polygon hitAreaPolygon;
	public Object entity;

	/**
	 * Equality uses productID alone, or ID when both productIDs are null (as hashCode does), and
	 * type, page and other fields are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ElementModel) {
			ElementModel eModel = (ElementModel) o;
			return productID != null ? productID.equals(eModel.productID) : eModel.productID == null && ID.equals(eModel.ID);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes the same key that equals compares, so elements equal by productID, or by ID when
		// both productIDs are null, share a hash code.
		return (productID != null ? productID.hashCode() : ID.hashCode());
	}

	@Override
	public String toString() {
		return "name: " + name + " type: " + type + " productId: " + productID
				+ " widgetId: " + widgetID + " page: " + page;
	}
}
