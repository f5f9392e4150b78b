package com.telnevia.b2s.home.data;

/**
 * The account message table (see z.data.Session for its columns).
 */
public interface AccountMsgStore {

    String TABLE_NAME = "account_msg";
}
