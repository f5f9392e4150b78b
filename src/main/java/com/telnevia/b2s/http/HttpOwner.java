package com.telnevia.b2s.http;

/**
 * Marks a page that owns network requests (account/WealthFragment, account/UserInfoFragment). It
 * declares nothing: the requests themselves go through net.HttpRequest.
 */
public interface HttpOwner {
}
