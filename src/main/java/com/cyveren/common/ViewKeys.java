/*
 * String constants: two keys for feedback content and email values, and an intent action name for
 * user log-in.
 */
package com.cyveren.common;

public class ViewKeys {
    public static final String FEEDBACK_CONTENT = "feedback_content";
    public static final String FEEDBACK_EMAIL = "feedback_email";
    public static final String ACTION_USER_LOG_IN = "com.cyveren.recipe.Intent.USER_LOG_IN";
    
}
