package com.dradenia.justice.fragment;

import com.dradenia.syndeca.fragment.BagFragment;

/**
 * This app's Bag tab: the SDK's bag screen, bound in JusticeAppInjectionModule.
 */
public class JusticeBagFragment extends BagFragment {
}
