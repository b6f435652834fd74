/*
 * Maps catalog id 1 to 0.5, id 8 to 0.7 and any other id to 0.
 */
package com.cyveren.recipe.bean;

public class IngreScoringRuleBean{
	
	public static float getPoints(int catalog_id){
		switch (catalog_id) {
		case 1:
			return 0.5f;
		case 8:
			return 0.7f;
		default:
			return 0;
		}
	}
}
