/*
 * Parses one dish and its comments, accepting the payload with or without a "result" wrapper. The
 * dish is required; comments are optional, and an error while reading them stops the loop but
 * keeps the comments already added.
 */
package com.cyveren.recipe.bean;

import com.cyveren.webapi.bean.Bean;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DishDetailBean extends Bean {
    private static final long serialVersionUID = -7772048032875653205L;
    public DishList.Dish      dish;

    public ArrayList<DishCommentList.DishComment> comments = new ArrayList<DishCommentList.DishComment>();

    @Override
    protected void onParseJson(JSONObject result) throws Exception {
        try {
            result = result.getJSONObject("result");
        } catch (Exception e) {
        }

        dish = new DishList.Dish();

        // A missing "dish" object throws out of onParseJson, so no comments are read.
        dish.onParseJson(result.getJSONObject("dish"));

        try {
            JSONArray comments = result.getJSONArray("comments");

            for (int i = 0; i < comments.length(); i++) {
                DishCommentList.DishComment comment = new DishCommentList.DishComment();
                comment.onParseJson(comments.getJSONObject(i));
                this.comments.add(comment);
            }
        } catch (Exception e) {
        }
    }
}
