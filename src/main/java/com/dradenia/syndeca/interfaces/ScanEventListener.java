package com.dradenia.syndeca.interfaces;

import com.dradenia.syndeca.model.CatalogModel;
import com.dradenia.syndeca.model.ElementModel;
import com.dradenia.syndeca.model.PageModel;
import com.dradenia.syndeca.model.SyndecaModel;

/**
 * Interface for handling the results of the operations such as scan and structured search
 *
 */
public interface ScanEventListener {

    /**
     * Called when a model needs be selected
     *
     * @param featureNumber an int identifying which feature has called a selection
     * @param model         the model that was clicked
     */
    public void onItemsSelected(int featureNumber, SyndecaModel model);

    /**
     * Called when a model needs to be selected. The SyndecaModel parameter might be a null parameter
     * and the {@link com.dradenia.syndeca.model.CatalogModel} and
     * {@link com.dradenia.syndeca.model.PageModel} are needed to provide enough information to make
     * a selection
     *
     * @param featureNumber an int identifying which feature has called a selection
     * @param model         the model that was clicked
     * @param catalogModel  editions of this catalog were fetched
     */
    public void onItemsSelected(int featureNumber, SyndecaModel model, CatalogModel catalogModel);

    /**
     * Called when a title is selected in the view
     *
     * @param featureNumber an int identifying which feature has called a selection
     * @param model         the model to be used for updating title. The model might be
     *                      one of several types depending on the level of the title selected in the
     *                      view
     */
    public void onTitleSelected(int featureNumber, SyndecaModel model);

    /**
     * Called when a links need to be selected in the view
     *
     * @param featureNumber an int identifying which feature has called a selection
     * @param model         the model to be used for updating title
     */
    public void onLinksSelected(int featureNumber, ElementModel model);

    /**
     * Called when a page is selected in the view
     *
     * @param pageModel             the model of the page that was clicked. If the page
     *                              number was clicked then the model may not be valid and needs to be fetched
     * @param activeEditionRootNode the active master edition catalog, used for the catalog icon in
     *                              the ImageSlider
     */
    public void onPageSelected(PageModel pageModel, CatalogModel activeEditionRootNode);

    /**
     * This call to be made when the scan button is selected.
     */
    public void onScanButtonClicked();

    /**
     * This call to be made when an error occurs
     *
     * @param errorMessage an error message String
     */
    public void onError(String errorMessage);
}
