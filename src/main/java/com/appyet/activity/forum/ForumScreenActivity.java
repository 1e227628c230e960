package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.wzayef.today.palestine_jobs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.api.ForumApi;
import app.api.ForumApi.Result;
import app.common.BackgroundTask;
import app.util.DateUtils2;

/**
 * The forum screens' one form, for the module ARG_MODULE_ID: a toolbar over either text rows made
 * from a forum method's answer, or fields (their hints given) and a button that send them.
 */
public abstract class ForumScreenActivity extends AppCompatActivity {
    protected ApplicationContext appContext;
    protected long moduleId;
    protected LinearLayout body;
    private final int title;
    private final int[] fields;
    private final List<EditText> inputs = new ArrayList<>();
    private ArrayAdapter<String> rows;

    protected ForumScreenActivity(int title, int... fields) {
        this.title = title;
        this.fields = fields;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        setContentView(R.layout.forum_screen);
        setSupportActionBar(findViewById(R.id.forum_toolbar));
        setTitle(title);
        body = findViewById(R.id.forum_body);
        build();
    }

    /** Up closes the screen, as back does. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    /** Shows the rows and loads them, or the fields and the button. */
    protected void build() {
        if (fields.length == 0) {
            ListView list = new ListView(this);
            rows = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
            list.setAdapter(rows);
            body.addView(list);
            send();
            return;
        }
        for (int hint : fields) {
            EditText input = new EditText(this);
            input.setHint(hint);
            if (hint == R.string.forum_password) input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputs.add(input);
            body.addView(input);
        }
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(v -> send());
        body.addView(button);
    }

    private void send() {
        final String[] values = new String[inputs.size()];
        for (int i = 0; i < values.length; i++) values[i] = inputs.get(i).getText().toString().trim();
        final Object[] request = request(values);
        new BackgroundTask<Void, Void, Result<Map<String, Object>>>() {
            @Override
            public Result<Map<String, Object>> doInBackground(Void... v) {
                return appContext.forumManager.call(moduleId, (String) request[0], Arrays.copyOfRange(request, 1, request.length));
            }

            @Override
            public void onPostExecute(Result<Map<String, Object>> r) {
                if (isDestroyed()) return;
                if (!r.success) {
                    Toast.makeText(ForumScreenActivity.this, r.message, Toast.LENGTH_LONG).show();
                } else if (rows != null) {
                    List<String> lines = new ArrayList<>();
                    rows(r.data, lines);
                    rows.addAll(lines);
                } else {
                    sent(values);
                }
            }
        }.execute();
    }

    /** The forum method and its parameters, from the fields' values. */
    protected abstract Object[] request(String[] values);

    /** Turns the answer into the rows shown. */
    protected void rows(Map<String, Object> data, List<String> out) {
    }

    /** After the forum took the fields. */
    protected void sent(String[] values) {
    }

    /** The answer's rows, each a struct. */
    @SuppressWarnings("unchecked")
    protected static List<Map<String, Object>> list(Map<String, Object> data) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : (Object[]) data.get("rows")) list.add((Map<String, Object>) o);
        return list;
    }

    /** A row's values under these keys, as text and joined; dates as dates. */
    protected String line(Map<String, Object> row, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            Object v = row.get(key);
            if (v == null || "".equals(v)) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(v instanceof Date ? DateUtils2.formatDate(this, (Date) v, TimeZone.getDefault()) : ForumApi.text(v));
        }
        return sb.toString();
    }
}
