package app.dalranex;

import android.webkit.JavascriptInterface;

import br.com.belrarix.bombash.AccountActivity;
import br.com.belrarix.bombash.AccountRequest;

public final class AccountBridge {
    public final AccountActivity activity;

    public AccountBridge(AccountActivity act) {
        this.activity = act;
    }

    @JavascriptInterface
    public final void copy(String str) {
        if (str == null || str.length() > 10000) return;
        this.activity.runOnUiThread(new UiTask(this, str, 1));
    }

    @JavascriptInterface
    public final void request(String id, String method, String body) {
        // A requisição roda fora da thread de UI.
        AccountActivity accountActivity = this.activity;
        if (!accountActivity.destroyed && id.matches("[0-9]{1,9}") && body != null && body.length() <= 65536) {
            accountActivity.panel.executor.execute(new AccountRequest(this, body, method, id));
        }
    }
}
