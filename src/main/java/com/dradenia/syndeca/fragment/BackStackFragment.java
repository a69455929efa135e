package com.dradenia.syndeca.fragment;

/**
 * Fragment functionality for back stacks.
 * 
 */
public interface BackStackFragment
{
	/**
	 * Processes the back.
	 * 
	 * @return true if and only if the processing system should take responsibility for popping back to a previous screen.
	 */
	Boolean onBackPressed();
}
