/*
 * Splits ingredient lists into rows of at most num entries, each row tagged with a parent
 * ingredient.
 */
package com.cyveren.recipe.bean;

import java.util.ArrayList;

public class ListLineCatalogs {

	public ArrayList<ListLineCatalog> lineCatalogs = new ArrayList<ListLineCatalogs.ListLineCatalog>();
	private int num;

	public ListLineCatalogs(int n) {
		num = n;
	}

	public static class ListLineCatalog {
		public RecipeList.Ingredient ingredient;
		public ArrayList<RecipeList.Ingredient> ingredients = new ArrayList<RecipeList.Ingredient>();
	}

	public void addCatalogs(RecipeList.Ingredient parent,
			ArrayList<RecipeList.Ingredient> ingredients) {
		int i = 0;
		// Tops up the last row first; entries placed there stay under that row's existing
		// ingredient rather than under parent.
		if (lineCatalogs.size() > 0) {
			ListLineCatalog detail = lineCatalogs.get(lineCatalogs.size() - 1);
			for (; i < ingredients.size() && detail.ingredients.size() != num;) {
				detail.ingredients.add(ingredients.get(i++));
			}
		}
		// Example: with num 4, a last row holding 3 and six ingredients, one tops up that row,
		// then rows of 4 and 1 are added under parent. num must be at least 1 for i to advance.
		for (int size = ingredients.size(); i < size;) {
			ListLineCatalog bean = new ListLineCatalog();
			bean.ingredient = parent;
			for (int j = 0; j < num; j++) {
				if (i + j < size) {
					bean.ingredients.add(ingredients.get(i + j));
				}
			}
			i += num;
			lineCatalogs.add(bean);
		}
	}

	/**
	 * Puts every child of the ingredient on a single row, whatever num is.
	 */
	public void addCatalogOnly(RecipeList.Ingredient ingredient) {
		ListLineCatalog bean = new ListLineCatalog();
		bean.ingredient = ingredient;
		bean.ingredients.addAll(ingredient.children);
		lineCatalogs.add(bean);
	}

}
