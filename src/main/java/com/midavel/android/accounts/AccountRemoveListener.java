/*
 * A callback for removing an account, given its position in a list.
 */
package com.midavel.android.accounts;

public interface AccountRemoveListener {
    void onAccountRemoved(int position);
}
