/*
 * A contract for a product carousel view: callers fill it with a mixed model list, replace single
 * slots by index, and register one listener to be told which product, element or widget was
 * picked.
 */
package com.dradenia.syndeca.view;

import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.ProductModel;
import com.dradenia.syndeca.model.SyndecaModel;
import com.dradenia.syndeca.model.WidgetModel;

import java.util.List;

public interface ProductCarousel {
    void setProducts(List<SyndecaModel> products);
    void setProductAtIndex(ProductModel product, int index);
    void setWidgetAtIndex(WidgetModel widget, int index);
    void setOnProductSelectListener(ProductSelectListener onProductSelectListener);
    ProductSelectListener getOnProductSelectListener();
    /**
     * Callback with one method for each kind of model that can be selected.
     */
    interface ProductSelectListener {
        void onProductSelect(ProductModel product);
        void onElementModelSelect(ElementModel elementModel);
        void onWidgetModelSelect(WidgetModel widgetModel);
    }
}
