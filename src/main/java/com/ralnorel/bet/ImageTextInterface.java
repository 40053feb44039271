/*
 * Contract for items that expose a text label and an image string.
 */
package com.ralnorel.bet;

public interface ImageTextInterface
{
	String getText();
	String getImage();
}
