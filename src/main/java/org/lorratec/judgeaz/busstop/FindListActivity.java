/*
 * Shows a selectable list of languages, cities, routes or voice packs, read from JSON files in the
 * app's private storage, and marks each entry as downloaded by matching it against local files.
 * onCreate picks the mode from the "intenttype" extra, broadcasts a request for fresh checksums,
 * and builds a FindListAdapter whose rows carry a download/delete icon and a select checkbox. It
 * then calls loadCurrentList, which maps the mode to the file names and JSON keys that loadItems
 * needs. A broadcast receiver applies loader replies (list reload, refresh-menu visibility,
 * per-item download result), while the search box and the downloaded-only toggle feed one text
 * query into the adapter's filter. Pressing back returns the selected entry's id and name.
 */
package org.lorratec.judgeaz.busstop;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings({"unchecked"})
public class FindListActivity extends AppCompatActivity {
    public final String logTag = "BusStopFindList";

    // Assigned only in onCreateOptionsMenu; the receiver uses it to show or hide the refresh
    // group.
    private Menu optionsMenu;
    // Maps route "subtype" codes from the JSON to display labels; loadItems uses it only for the
    // "subtype" name field, and an unknown code yields null, so that part is left out of the name.
    public static final Map<String, String> subtypeNames = buildSubtypeNames();
    // One of "loadlang", "loadcity", "loadroute" or "loadvoice", set in onCreate. It selects the
    // branch in loadCurrentList and in the delete handler, and is sent as "whatload" when a
    // download is requested. It stays empty when the intent has no "intenttype".
    String loadAction;
    ListView listView;
    // Last search text typed, kept so applyFilter can re-run the same query when the
    // downloaded-only flag flips.
    private String filterText;
    // Turned on by loadItems as soon as any row is found downloaded, and toggled from the menu;
    // while true, every query gets "~downloaded=true" appended, so only downloaded rows pass the
    // filter.
    private boolean downloadedOnly;
    private BroadcastReceiver receiver;

    // One map per row with keys "name", "id", "descr", "downloaded" and "download", plus
    // mode-specific keys. The adapter gets this same list in setItems, and filter results reuse
    // these same maps, so a flag changed here shows in the filtered view. Row 0 also carries
    // "nowdown".
    ArrayList<HashMap<String, Object>> items;
    // Reads file `prefix` as a JSON object and takes its array `itemsArrName`. It builds a set of
    // locally present files, then turns each array element into a row: name from fieldsKey, id
    // from itemArrId, description from fieldsDescr, plus the newFields copied as-is. Finally it
    // marks each row downloaded or not and hands the list to the adapter.
    private void loadItems(String prefix, String itemsArrName, String intentTypeStr, String itemArrId, String[] fieldsKey, String[] fieldsDescr, String[] newFields) {
        File listFile = new File(getFilesDir(), prefix);
        String jresult = "";
        if (listFile.exists()) {
            jresult = readFile(prefix);
        }
        // Anything that does not parse to a top-level JSON object leaves jobject null, and the
        // method then returns without touching items or the adapter.
        JSONObject jobject = null;
        try {
            // nextValue reports the top-level type first, so an array or bare value is rejected
            // here instead of failing inside the JSONObject constructor.
            Object json = new JSONTokener(jresult).nextValue();
            if (json instanceof JSONObject)
                jobject = new JSONObject(jresult);
        } catch (JSONException e) {
            Log.e(logTag, e.getMessage());
        }
        if (jobject == null) {
            Log.e(logTag, "citys file EMPTY !!!");
            return;
        }
        JSONArray jsonArray = null;

        try {
            jsonArray = jobject.getJSONArray(itemsArrName);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Log.v(logTag, "listV - " + items.getClass().toString());
        // The list is cleared rather than replaced because the adapter and the click handlers hold
        // this same instance; a reload triggered by a "list" broadcast must not append duplicates.
        if (!items.isEmpty()) {
            items.clear();
        }
        Log.v(logTag, "listV - " + items.getClass().toString());

        // Keys of this map are what rows are matched against: item ids for the list modes, and
        // paths relative to voice/ for voice packs. The values are never read.
        HashMap<String, String> filesInFolder = new HashMap<>();
        // In voice mode the first row is a built-in text-to-speech entry with id -1. It is always
        // marked downloaded, and the delete handler refuses to remove it.
        if (intentTypeStr.equals("voice")) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("id", -1);
            hashMap.put("download", false);
            hashMap.put("downloaded", true);
            hashMap.put("name", getString(R.string.voice_tts));
            hashMap.put("descr", getString(R.string.voice_tts));
            items.add(hashMap);


            // Walks voice/ up to three directory levels deep and keys each file by its path
            // relative to voice/. For example, voice/ru/st1.ogg becomes "ru/st1.ogg", which is the
            // form the pack's "filename" fields are compared with.
            String path = getFilesDir().getAbsoluteFile().getPath() + "/voice";
            File directory = new File(path);
            String[] files = directory.list();
            if (files != null) {
                for (String string : files) {
                    File dir = new File(path + "/" + string);
                    if (dir.isFile()) filesInFolder.put(string, string);
                    else {
                        String[] files1 = dir.list();
                        if (files1 != null) {
                            for (String string1 : files1) {
                                File dir1 = new File(path + "/" + string + "/" + string1);
                                if (dir1.isFile())
                                    filesInFolder.put(string + "/" + string1, string1);
                                else {

                                    String[] files2 = dir1.list();
                                    if (files1 != null) {
                                        for (String string2 : files2) {
                                            File dir2 = new File(path + "/" + string + "/" + string1 + "/" + string2);
                                            if (dir2.isFile())
                                                filesInFolder.put(string + "/" + string1 + "/" + string2, string1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } else {
            // List modes look for files named intentTypeStr plus an item id. For example, with
            // intentTypeStr "routes_ru_", a file "routes_ru_12" yields key "12", which matches the
            // city whose id is "12". A file named exactly like the prefix is skipped because it
            // carries no id.
            String path = getFilesDir().getAbsoluteFile().getPath();
            File directory = new File(path);
            String[] files = directory.list(new FilenameFilter() {
                public boolean accept(File directory, String fileName) {
                    return fileName.startsWith(intentTypeStr);
                }
            });
            for (int i = 0; i != files.length; ++i) {
                String string = files[i];
                if (!string.equals(intentTypeStr))
                    filesInFolder.put(string.replace(intentTypeStr, ""), files[i]);
            }
        }
        // Name parts after the first are joined with ", " only when non-empty. For example, name
        // "12", usr "" and subtype "bus" give "12, " followed by the bus label.
        for (int i = 0; i < jsonArray.length(); i++) {
            HashMap<String, Object> hm = new HashMap<String, Object>();
            String svalue;
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                svalue = jsonObject.optString(fieldsKey[0]);
                // optString gives "" for a missing key, and the literal text "null" for an
                // explicit JSON null; both end up as an empty string.
                if (svalue == null || svalue.equals("null"))
                    svalue = "";
                for (int j = 1; j < fieldsKey.length; j++) {
                    String sb;
                    if (fieldsKey[j].equals("subtype"))
                        sb = subtypeNames.get(jsonObject.optString(fieldsKey[j]));
                    else
                        sb = jsonObject.optString(fieldsKey[j]);
                    if (sb != null && !sb.equals("null") && !sb.equals(""))
                        sb = ", " + sb;
                    else
                        sb = "";
                    svalue = svalue + sb;
                }
                hm.put("name", svalue);
                // A scalar id field is used as text. An array id joins its integers with "_", so
                // [5,17] becomes "5_17"; non-numeric entries read as 0. Route rows that have a
                // "usr" key get "^sbox" appended, which keeps them distinct from server rows with
                // the same numbers.
                if (jsonObject.optJSONArray(itemArrId) == null) {
                    svalue = jsonObject.optString(itemArrId);
                    if (svalue == null || svalue.equals("null"))
                        svalue = "";
                } else {
                    JSONArray arrId = jsonObject.optJSONArray(itemArrId);
                    svalue = String.valueOf(arrId.optInt(0));
                    if (svalue == null || svalue.equals("null"))
                        svalue = "";
                    for (int j = 1; j < arrId.length(); j++) {
                        String sb = String.valueOf(arrId.optInt(j));
                        if (sb == null || sb.equals("null"))
                            sb = "";
                        svalue = svalue + "_" + sb;
                    }
                    if (jsonObject.has("usr"))
                        svalue = svalue + "^sbox";
                }
                hm.put("id", svalue);
                // Unlike the name, description parts are joined with ", " even when empty. For
                // example, from "A", to "" and dt "5" give "A, , 5".
                String descr = jsonObject.optString(fieldsDescr[0]);
                if (descr == null || descr.equals("null"))
                    descr = "";
                for (int j = 1; j < fieldsDescr.length; j++) {
                    String dvalue = jsonObject.optString(fieldsDescr[j]);
                    if (dvalue == null || dvalue.equals("null"))
                        dvalue = "";
                    descr = descr + ", " + dvalue;
                }
                hm.put("descr", descr);
                // These raw fields stay on the row so filter conditions such as "subtype=bus" can
                // match them, and so voice rows can compare their "crc" with the stored checksum.
                for (int j = 0; j < newFields.length; j++) {
                    String nvalue = jsonObject.optString(newFields[j]);
                    if (nvalue == null || nvalue.equals("null"))
                        nvalue = "";
                    hm.put(newFields[j], nvalue);
                }
                // For list modes, a row counts as downloaded when its id has a matching local
                // file. Any hit turns on downloadedOnly, so the list opens showing only downloaded
                // rows.
                if (!intentTypeStr.equals("voice")) {
                    if (filesInFolder.containsKey(hm.get("id"))) {
                        hm.put("downloaded", true);
                        downloadedOnly = true;
                    } else hm.put("downloaded", false);
                } else {
                    // A voice pack counts as downloaded only if every station and phrase file it
                    // names is present under voice/, and the checksum stored under
                    // "crc"+prefix+"_"+id equals the row's "crc". For example, prefix
                    // "voices_ru_5_12" and id "3" give the key "crcvoices_ru_5_12_3".
                    HashMap<String, Object> stations = new HashMap<>();
                    boolean downloaded = true;
                    for (int si = 0; si < jsonObject.optJSONArray("stations").length(); si++) {
                        JSONObject jsonStationObject = jsonObject.optJSONArray("stations").optJSONObject(si);
                        // The id-to-filename maps are kept on the row so deleteUnmatchedFiles can
                        // later find which files belong to this pack.
                        stations.put(jsonStationObject.optString("station_id"), jsonStationObject.optString("filename"));
                        if (!filesInFolder.containsKey(jsonStationObject.optString("filename")))
                            downloaded = false;
                    }
                    HashMap<String, Object> phrases = new HashMap<>();
                    for (int si = 0; si < jsonObject.optJSONArray("phrases").length(); si++) {
                        JSONObject jsonPhraseObject = jsonObject.optJSONArray("phrases").optJSONObject(si);
                        phrases.put(jsonPhraseObject.optString("idn"), jsonPhraseObject.optString("filename"));
                        if (!filesInFolder.containsKey(jsonPhraseObject.optString("filename")))
                            downloaded = false;
                    }
                    if (downloaded) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                        downloaded = (sp.getString("crc" + prefix + "_" + hm.get("id"), "").equals(hm.get("crc")));
                        Log.i(logTag, "crc" + prefix + "_" + hm.get("id") + " " + hm.get("crc") + " " + sp.getString("crc" + prefix + "_" + hm.get("id"), ""));
                    }
                    hm.put("downloaded", downloaded);
                    Log.v(logTag, "downloaded " + downloaded);
                    hm.put("stations", stations);
                    hm.put("phrases", phrases);
                    if (downloaded)
                        downloadedOnly = true;
                }
                // "download" means a download is in progress for this row; the row view shows its
                // progress bar from this flag.
                hm.put("download", false);

                items.add(hm);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // The id passed in by the caller becomes the adapter's selection only if that row is
        // downloaded; otherwise the adapter keeps its current selection. setItems then resets the
        // filter snapshot so the next filter run sees the reloaded rows.
        boolean downloaded = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).get("id").toString().equals(selectedId))
                downloaded = (boolean) items.get(i).get("downloaded");
        }
        if (downloaded)
            ((FindListAdapter) ((ListView) findViewById(R.id.lv_crv)).getAdapter()).setSelectedId(selectedId);
        ((FindListAdapter) ((ListView) findViewById(R.id.lv_crv)).getAdapter()).setItems(items);
    }
    // Deletes every top-level private file whose name starts with `prefix`, and drops the
    // "crc"+filename preference of each file actually deleted. Matching is textual, so
    // "stations_ru" also removes "stations_ru_5_9".
    private void deleteFilesWithPrefix(final String prefix) {


        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String path = getFilesDir().getAbsoluteFile().getPath();
        File directory = new File(path);
        String[] files = directory.list(new FilenameFilter() {
            public boolean accept(File directory, String fileName) {
                return fileName.startsWith(prefix);
            }
        });
        for (int i = 0; i != files.length; ++i) {
            final File file1 = new File(getFilesDir() + "/" + files[i]);

            if (file1.exists() && file1.delete()) {
                Log.i(logTag, "- " + file1.getPath());
                if (sp.contains("crc" + files[i])) {
                    sp.edit().remove("crc" + files[i]).apply();
                }
            }
        }


    }
    // Id of the parent level, taken from the "idcity" extra; it becomes part of the file prefixes
    // for city, route and voice lists.
    String parentId;
    // Collects the files under voice/, up to two levels deep, keyed by their relative path. It
    // removes from that set every file named by a voices_ list whose stored "crc"+filename matches
    // that list's top-level "crc". Whatever is left is deleted. So a file kept only by lists with
    // a missing or different stored checksum is deleted too.
    final void deleteUnusedVoices() {
        HashMap<String,String> filesInFolder = new HashMap<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String path = getFilesDir().getAbsoluteFile().getPath() + "/voice";
        File directory = new File(path);
        String[] files = directory.list();
        if (files != null) {
            for (String string : files) {
                File dir = new File(path + "/" + string);
                if (dir.isFile()) filesInFolder.put(string, string);
                else {
                    String[] files1 = dir.list();
                    if (files1 != null) {
                        for (String string1 : files1) {
                            File dir1 = new File(path + "/" + string + "/" + string1);
                            if (dir1.isFile())
                                filesInFolder.put(string + "/" + string1, string1);
                        }
                    }
                }
            }
        }
        // With no voice files on disk there is nothing to protect, so the list scan is skipped.
        if (!filesInFolder.isEmpty()) {

            String path1 = getFilesDir().getAbsoluteFile().getPath();
            File directory1 = new File(path1);
            String[] files1 = directory1.list(new FilenameFilter() {
                public boolean accept(File directory, String fileName) {
                    return fileName.startsWith("voices_");
                }
            });
            HashMap<String, Object> extraFiles = new HashMap<>();
            for (int ifile = 0; ifile < files1.length; ++ifile) {


                String jresult = readFile(files1[ifile]);

                JSONObject jobject = null;
                try {
                    Object json = new JSONTokener(jresult).nextValue();
                    if (json instanceof JSONObject)
                        jobject = new JSONObject(jresult);
                } catch (JSONException e) {
                    Log.e(logTag, e.getMessage());
                }
                if (jobject != null) {
                    JSONArray jsonArray = jobject.optJSONArray("arr");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        if (sp.getString("crc" + files1[ifile], "0").equals(jobject.optString("crc"))) {

                            for (int si = 0; si < jsonArray.optJSONObject(i).optJSONArray("stations").length(); si++) {
                                if (filesInFolder.containsKey(jsonArray.optJSONObject(i).optJSONArray("stations").optJSONObject(si).optString("filename")))
                                    filesInFolder.remove(jsonArray.optJSONObject(i).optJSONArray("stations").optJSONObject(si).optString("filename"));
                            }
                            for (int si = 0; si < jsonArray.optJSONObject(i).optJSONArray("phrases").length(); si++) {
                                if (filesInFolder.containsKey(jsonArray.optJSONObject(i).optJSONArray("phrases").optJSONObject(si).optString("filename")))
                                    filesInFolder.remove(jsonArray.optJSONObject(i).optJSONArray("phrases").optJSONObject(si).optString("filename"));
                            }
                        }
                    }

                }

            }


        }

        if (!filesInFolder.isEmpty()) {

            // The remaining keys are paths relative to voice/, so they are joined to that
            // directory for deletion.
            String[] files1 = new String[filesInFolder.size()];
            files1 = filesInFolder.keySet().toArray(files1);

            for (int i = 0; i != files1.length; ++i) {
                final File file1 = new File(getFilesDir() + "/voice/" + files1[i]);

                if (file1.exists() && file1.delete()) {
                    Log.i(logTag, "- " + file1.getPath());

                }
            }
        }

    }
    // Reads a private file line by line and joins the lines without separators; JSON needs no line
    // breaks between tokens. If the file cannot be opened or read, the error is printed and
    // whatever was read so far is returned, possibly nothing.
    public String readFile(String fname) {
        Log.i(logTag, "read " + fname);
        ArrayList<String> dlines = new ArrayList<>();
        String jresult = "";
        BufferedReader br;
        String line;
        try {
            br = new BufferedReader(new InputStreamReader(openFileInput(fname)));
            while ((line = br.readLine()) != null) {
                dlines.add(line);
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (int i = 0; i < dlines.size(); i++) {
            jresult = jresult + dlines.get(i);
        }

        return jresult;
    }
    // Wrapped as unmodifiable because the map is a shared static used only for lookups.
    private static Map<String, String> buildSubtypeNames() {
        final Map<String, String> names = new HashMap<>();
        names.put("bus", "Автобус");
        names.put("shuttle_bus", "Маршрутное такси");
        names.put("tram", "Трамвай");
        names.put("trolleybus", "Троллейбус");
        return Collections.unmodifiableMap(names);
    }
    // Id handed in by the caller; loadItems copies it into the adapter, which owns the live
    // selection from then on.
    private String selectedId;
    // Visibility of the menu group fm_group, driven by the "value" of "list" and "refresh"
    // broadcasts and re-applied in onPrepareOptionsMenu.
    private boolean groupvis;
    // Binds each row map to views the way a SimpleAdapter does, pairing fromKeys[i] with
    // toViewIds[i]. It also holds the currently selected id and a filter that works on a snapshot
    // of the full list.
    class FindListAdapter extends BaseAdapter implements Filterable {
        /**
         * items is what is currently shown: the full list after setItems, or the last filter
         * result. cachedItems is the full list captured by the first filter run.
         */
        private List<? extends Map<String, ?>> items;
        private ArrayList<Map<String, ?>> cachedItems;
        private int layoutId;
        private Context context;
        public String[] fromKeys;
        public int[] toViewIds;
        private Filter filter;

        private LayoutInflater inflater;

        private String selectedId;
        public FindListAdapter(Context context, List<? extends Map<String, ?>> data, int itemLayoutId, String[] fromKeys, int[] toViewIds) {
            this.context = context;
            this.layoutId = itemLayoutId;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            items = data;
            this.fromKeys = fromKeys;
            this.toViewIds = toViewIds;
            // An empty selected id means no row is selected; row views compare each row's id
            // string with this value.
            this.selectedId = "";
        }

        /**
         * Fills each mapped view from its key. Checkable views take a Boolean, or text if they are
         * also TextViews. TextViews take the value's text, and ImageViews take an Integer resource
         * id, a numeric string, or else a URI. Any other view type throws.
         */
        @SuppressWarnings("unchecked")
        private void bindView(int position, View view) {
            final Map dataSet = items.get(position);
            if (dataSet == null) {
                return;
            }
            final String[] from = fromKeys;
            final int[] to = toViewIds;
            final int count = to.length;
            for (int i = 0; i < count; i++) {
                final View v = view.findViewById(to[i]);
                if (v != null) {

                    final Object data = dataSet.get(from[i]);
                    // A missing key shows as empty text rather than "null".
                    String text = data ==  null ? "" : data.toString();

                    if (text == null) {
                        text = "";
                    }
                    if (v instanceof Checkable) {
                        if (data instanceof Boolean) {
                            ((Checkable) v).setChecked((Boolean) data);
                        } else if (v instanceof TextView) {
                            ((TextView) v).setText(text);
                        } else {
                            throw new IllegalStateException(v.getClass().getName() + " should be bound to a Boolean, not a " + (data == null ? "<unknown type>" : data.getClass()));
                        }
                    } else if (v instanceof TextView) {
                        ((TextView) v).setText(text);
                    } else if (v instanceof ImageView) {
                        if (data instanceof Integer) {
                            ((ImageView) v).setImageResource((Integer) data);
                        } else {
                            // A string that does not parse as an integer resource id is treated as
                            // an image URI.
                            try {
                                ((ImageView) v).setImageResource(Integer.parseInt(text));
                            } catch (NumberFormatException nfe) {
                                ((ImageView) v).setImageURI(Uri.parse(text));
                            }
                        }
                    } else {

                        throw new IllegalStateException(v.getClass().getName() + " is not a " + " view that can be bounds by this SimpleAdapter");

                    }
                }
            }

        }


        public String getSelectedId() {
            return selectedId;
        }

        public void setSelectedId(String selectedId) {
            this.selectedId = selectedId;
        }


        /**
         * Clearing the snapshot makes the next filter run capture the new list instead of
         * filtering stale rows.
         */
        public void setItems(List<? extends Map<String, ?>> data) {
            items = data;
            cachedItems = null;
            notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            return items != null ? items.size() : 0;
        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so later queries use the same snapshot logic.
            if (filter != null) {
                return filter;
            }
            filter = new ItemFilter();
            return filter;
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift whenever filtering changes the shown
            // list.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Recycled row views are reused, and every field is rebound below, so no state from
            // the previous row remains.
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
            }
            bindView(i, convertView);
            return convertView;

        }

        /**
         * A query has the form "text~name=value~name=value", where both parts are optional. A row
         * passes if at least one condition matches, or none are given, and the text is a word
         * prefix of a bound field.
         */
        private class ItemFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence filterSequence) {
                FilterResults results = new FilterResults();
                if (cachedItems == null) {
                    // The first filter run after setItems snapshots the full list; later runs
                    // filter this snapshot until setItems resets it.
                    cachedItems = new ArrayList<>(items);
                }
                if (filterSequence != null && filterSequence.length()!=0) {

                    // The whole query is lowercased, condition names and values included, so
                    // conditions only match lowercase keys and values such as "downloaded=true".
                    filterSequence = filterSequence.toString().toLowerCase();

                    String fltr = filterSequence.toString();
                    ArrayList<HashMap<String,Object>> conditions = new ArrayList<>();
                    String fstr = filterSequence.toString();
                    // text after "~" holds "name=value" conditions separated by "~"
                    if (fltr.contains("~")){
                        // Splits off the conditions. For example, "ab~downloaded=true" leaves text
                        // "ab" and one condition (downloaded, true), and "~a=1~b=2" leaves empty
                        // text and two conditions.
                        int i = fltr.indexOf("~");
                        String conditionText = fltr.substring(i + 1, fltr.length());
                        fltr = fstr.substring(0, i);
                        while (!conditionText.equals("")) {
                            HashMap<String, Object> condition = new HashMap<>();
                            i = conditionText.indexOf("=");
                            String conditionName = conditionText.substring(0, i);
                            conditionText = conditionText.substring(i+1, conditionText.length());
                            i = conditionText.indexOf("~");
                            // The last condition has no trailing "~", so its value runs to the end
                            // of the text, which also ends the loop.
                            if (i < 0) i = conditionText.length();
                            String conditionValue = conditionText.substring(0, i);
                            if (i != conditionText.length()) i++;
                            conditionText = conditionText.substring(i, conditionText.length());
                            condition.put("name", conditionName);
                            condition.put("value", conditionValue);
                            conditions.add(condition);
                        }
                    }
                    ArrayList<Map<String, ?>> tmpItems = cachedItems;
                    final int count = tmpItems.size();
                    final ArrayList<Map<String, ?>> newItems = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        final Map<String, ?> em = tmpItems.get(i);
                        if (em != null) {
                            boolean toaddnow = false;
                            if(conditions.size()==0)
                                toaddnow = true;
                            // Conditions are OR-ed: once one condition's value equals the row's
                            // value as text, the row qualifies. For example,
                            // "~subtype=bus~subtype=tram" keeps rows of either subtype.
                            if (conditions.size()>0) {
                                for (int f = 0; f < conditions.size(); f++) {

                                    if (toaddnow
                                            || em.get(conditions.get(f).get("name")).toString().
                                            equals(conditions.get(f).get("value")))
                                        toaddnow = true;

                                }
                            }
                            if(toaddnow) {
                                // Text matching checks each word of each bound field ("name", then
                                // "descr") for a case-insensitive prefix. For example, "road"
                                // matches "Abbey Road", but "bey" matches nothing there.
                                if (!fltr.equals("")) {
                                    boolean toadd = false;
                                    for (int f = 0; f < toViewIds.length && !toadd; f++) {
                                        for (String str : ((String) em.get(fromKeys[f])).split(" ")) {
                                            if (str.toLowerCase().startsWith(fltr) && toaddnow) {
                                                toadd = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (toadd) {
                                        newItems.add(em);
                                    }
                                }else {
                                    newItems.add(em);
                                }
                            }
                        }
                    }
                    results.values = newItems;
                    results.count = newItems.size();
                } else {
                    // An empty query restores the full snapshot.
                    results.values = cachedItems;
                    results.count = cachedItems.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list becomes the result list, whose maps are the activity's own row
                // maps, so flag changes made through either list stay consistent.
                items = (List) results.values;
                // A zero result invalidates the data set instead of signalling a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
    // Before the activity finishes, the selected id is looked up in the full row list, not the
    // filtered one. Its id and name are returned as the result, or empty strings if no row
    // matches. With an empty list no result is set at all. The result must be set before
    // super.onBackPressed, which finishes the activity.
    @Override
    public void onBackPressed() {
        String result = "";
        String resultname = "";
        if (items.size()>0) {
            String tmpid = ((FindListAdapter) listView.getAdapter()).getSelectedId();
            for (int i = 0; i < items.size(); i++) {
                if (tmpid.equals(items.get(i).get("id").toString())) {
                    result = items.get(i).get("id").toString();
                    resultname = items.get(i).get("name").toString();
                    break;
                }
            }
            Log.i(logTag, "result " + result);
            Intent intent = new Intent();
            intent.putExtra("name", resultname);
            intent.putExtra("id", result);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is applied before super.onCreate and setContentView so the inflated layout and
        // the theme attributes resolved below use it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String appTheme = prefs.getString("apptheme", "light");
        if(appTheme.equals("light"))
            setTheme(R.style.AppThemeLight);
        else
            setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_list);

        // Created before the adapter, which shares this instance.
        items = new ArrayList<HashMap<String, Object>>();

        listView = ((ListView) findViewById(R.id.lv_crv));

        Intent intent = getIntent();
        // Defaults for an intent without "intenttype": loadAction stays empty, so no adapter is
        // created and loadCurrentList is not run.
        loadAction = "";
        selectedId = "";
        groupvis = false;
        downloadedOnly = false;
        filterText = "";
        if (intent.hasExtra("intenttype")) {
            Intent broadcastIntent;
            // Each mode asks the loader, by broadcast, to refresh the checksum data for that level
            // ("whatload" ending in "crc"), then records its mode and the caller's selected id.
            // City, route and voice modes also take the parent id from "idcity".
            switch (intent.getStringExtra("intenttype")) {
                case "lang":
                    broadcastIntent = new Intent("org.lorratec.judgeaz.busstoploc").putExtra("type", "updatedata").putExtra("whatload", "loadlangcrc");
                    sendBroadcast(broadcastIntent);
                    loadAction = "loadlang";
                    selectedId = intent.getStringExtra("id");
                    break;
                case "city":
                    broadcastIntent = new Intent("org.lorratec.judgeaz.busstoploc").putExtra("type", "updatedata").putExtra("whatload", "loadcitycrc");
                    sendBroadcast(broadcastIntent);
                    loadAction = "loadcity";
                    parentId = intent.getStringExtra("idcity");
                    selectedId = intent.getStringExtra("id");

                    break;
                case "route":
                    broadcastIntent = new Intent("org.lorratec.judgeaz.busstoploc").putExtra("type", "updatedata").putExtra("whatload", "loadroutecrc");
                    sendBroadcast(broadcastIntent);
                    loadAction = "loadroute";
                    parentId = intent.getStringExtra("idcity");
                    selectedId = intent.getStringExtra("id");
                    break;
                case "voice":
                    broadcastIntent = new Intent("org.lorratec.judgeaz.busstoploc").putExtra("type", "updatedata").putExtra("whatload", "loadvoicecrc");
                    sendBroadcast(broadcastIntent);
                    loadAction = "loadvoice";
                    parentId = intent.getStringExtra("idcity");
                    selectedId = intent.getStringExtra("id");
                    break;
            }
            // One TypedValue is reused, so each resolved resource id is copied into a final int at
            // once; the row listeners below capture these ints.
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.draw_ic_download, typedValue, true);
            final int draw_ic_download = typedValue.resourceId;

            getTheme().resolveAttribute(R.attr.draw_ic_delete, typedValue, true);
            final int draw_ic_delete = typedValue.resourceId;
            getTheme().resolveAttribute(R.attr.draw_ic_check_box, typedValue, true);
            final int draw_ic_check_box = typedValue.resourceId;
            getTheme().resolveAttribute(R.attr.draw_ic_check_box_blank, typedValue, true);
            final int draw_ic_check_box_blank = typedValue.resourceId;
            // создаем адаптер
            FindListAdapter adapter = new FindListAdapter(FindListActivity.this,
                    items,
                    R.layout.list_item, new String[]{"name", "descr"},
                    // массив ID View-компонентов, в которые будут вставлять данные
                    new int[]{R.id.tv_main, R.id.tv_detail}) {
                // Extends plain binding with the row controls. The progress bar follows
                // "download", the action icon shows delete or download by "downloaded", and the
                // select checkbox appears only for downloaded rows, checked when the row's id
                // equals the selected id.
                @Override
                public View getView(final int position, View convertView, final ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);

                    ImageView imageView = (ImageView) v.findViewById(R.id.iv_download);
                    ImageView ivsel = (ImageView) v.findViewById(R.id.iv_check);
                    ProgressBar pb = (ProgressBar) v.findViewById(R.id.pb_update);
                    final HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

                    if ((boolean) item.get("download"))
                        pb.setVisibility(View.VISIBLE);
                    else
                        pb.setVisibility(View.GONE);


                    if ((boolean) item.get("downloaded")) {
                        imageView.setImageResource(draw_ic_delete);
                        ivsel.setVisibility(View.VISIBLE);
                        ivsel.setImageResource(item.get("id").toString().equals(getSelectedId()) ?
                                draw_ic_check_box : draw_ic_check_box_blank);
                        ivsel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The row position is found from the icon's parent view, so the
                                // handler reads the current row even when the view was recycled;
                                // this relies on the icon being a direct child of the row root.
                                View v1 = (View) view.getParent();
                                int position = listView.getPositionForView(v1);
                                HashMap<String, Object> data = (HashMap<String, Object>) listView.getItemAtPosition(position);
                                // Redrawing after the change clears the previously checked box,
                                // since the selection is a single id.
                                setSelectedId(data.get("id").toString());
                                ((FindListAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }
                        });
                    } else {
                        imageView.setImageResource(draw_ic_download);
                        ivsel.setVisibility(View.GONE);
                    }

                    // Deletes a downloaded entry or requests a download for a missing one, then
                    // flips the matching flag on the shared row map.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            View v = (View) view.getParent();
                            int position = listView.getPositionForView(v);
                            HashMap<String, Object> data = (HashMap<String, Object>) listView.getItemAtPosition(position);
                            String stateKey;
                            boolean newState;
                            if ((boolean) data.get("downloaded")) {
                                // The built-in text-to-speech row cannot be deleted.
                                if (loadAction.equals("loadvoice") && data.get("id").toString().equals("-1")) {
                                    return;
                                }
                                // The selected entry must be unselected first; the dialog offers
                                // that, and nothing is deleted in this click.
                                if (data.get("id").toString().equals(getSelectedId())) {
                                    showUnselectDialog(data.get("id").toString());
                                    return;
                                }
                                boolean deleted = true;
                                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                File f;
                                // Deletion follows the mode. A language removes its city list and
                                // then all route, station and voice lists under that language id.
                                // A city removes its route list and its station and voice lists.
                                // Both then run deleteUnusedVoices, which must come after the list
                                // deletions so the removed voices_ lists no longer protect their
                                // audio files.
                                switch (loadAction) {
                                    case "loadlang":
                                        f = new File(getFilesDir().getAbsoluteFile().getPath() + "/citys_" + data.get("id").toString());
                                        if (!f.exists() || !f.delete())
                                            deleted = false;
                                        if (deleted) {
                                            deleteFilesWithPrefix("routes_" + data.get("id").toString());
                                            deleteFilesWithPrefix("stations_" + data.get("id").toString());
                                            deleteFilesWithPrefix("voices_" + data.get("id").toString());
                                            deleteUnusedVoices();
                                        }
                                        break;
                                    case "loadcity":
                                        f = new File(getFilesDir().getAbsoluteFile().getPath() + "/routes_" + parentId + "_" + data.get("id").toString());
                                        if (!f.exists() || !f.delete())
                                            deleted = false;
                                        if (deleted) {
                                            deleteFilesWithPrefix("stations_" + parentId + "_" + data.get("id").toString());
                                            deleteFilesWithPrefix("voices_" + parentId + "_" + data.get("id").toString());
                                            deleteUnusedVoices();
                                        }
                                        break;
                                    case "loadroute":
                                        // A route counts as deleted only if both its station list
                                        // and its voice list existed and were removed. The voice
                                        // list's checksum preference is dropped beforehand either
                                        // way.
                                        f = new File(getFilesDir().getAbsoluteFile().getPath() + "/stations_" + sp.getString("iclang", "ru") + "_" + parentId + "_" + data.get("id").toString());
                                        File fv = new File(getFilesDir().getAbsoluteFile().getPath() + "/voices_" + sp.getString("iclang", "ru") + "_" + parentId + "_" + data.get("id").toString());
                                        sp.edit().remove("crcvoices_" + sp.getString("iclang", "ru") + "_" + parentId + "_" + data.get("id").toString()).apply();
                                        if (!f.exists() || !f.delete() || !fv.exists() || !fv.delete())
                                            deleted = false;
                                        if (deleted) {
                                            deleteUnusedVoices();
                                        }
                                        break;
                                    case "loadvoice":
                                        // For a voice pack only its audio files are removed, and
                                        // files still used by another route's matching pack are
                                        // kept; deleted stays true here.
                                        deleteUnmatchedFiles(sp.getString("iclang", "ru") + "_" + sp.getString("iccity", "") + "_" + parentId, data.get("id").toString());

                                        break;
                                    default:
                                        deleted = false;
                                        break;

                                }

                                // On a failed deletion the row keeps its downloaded state and
                                // nothing is redrawn.
                                if (!deleted)
                                    return;

                                stateKey = "downloaded";
                                newState = false;
                            } else {
                                // In voice mode only one download runs at a time: row 0 holds the
                                // id of the pack in progress under "nowdown", and a second click
                                // is ignored until the receiver clears it.
                                if (loadAction == "loadvoice" && items.get(0).containsKey("nowdown") && !items.get(0).get("nowdown").toString().equals(""))
                                    return;
                                items.get(0).put("nowdown", data.get("id").toString());
                                // The loader gets the mode and the row id; the receiver's "item"
                                // case later reports completion or "error".
                                Intent intent = new Intent("org.lorratec.judgeaz.busstoploc").putExtra("type", "updatedata").
                                        putExtra("whatload", loadAction).putExtra("idload", data.get("id").toString());
                                sendBroadcast(intent);
                                stateKey = "download";
                                newState = true;
                            }

                            // The map is the shared row object, so the new flag also survives
                            // filtering and is what the receiver checks later.
                            data.put(stateKey, newState);
                            ((FindListAdapter) listView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                    return v;
                }

            };
            listView.setAdapter(adapter);

            // Rows are loaded only after the adapter is attached, because loadItems reaches the
            // adapter through the list view. If any row is already downloaded, the list starts
            // filtered to downloaded rows.
            loadCurrentList();
            if(downloadedOnly)
                applyFilter();
        }
        // Handles loader replies. "list" means fresh data arrived, so the list is reloaded and the
        // refresh group shown or hidden. "refresh" only sets that visibility. "item" carries the
        // id of a finished download, or "error".
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String type = intent.getStringExtra("type");
                String value = "";
                if (intent.hasExtra("value"))
                    value = intent.getStringExtra("value");
                Log.d(logTag, type + " " + value);

                switch (type) {
                    case "list":
                        groupvis = (value.equals("true"));
                        optionsMenu.setGroupVisible(R.id.fm_group, groupvis);
                        loadCurrentList();

                        break;
                    case "refresh":
                        groupvis = (value.equals("true"));
                        optionsMenu.setGroupVisible(R.id.fm_group, groupvis);
                        break;
                    case "item":

                        // A row whose id matches and is still downloading becomes downloaded. On
                        // "error", every row still downloading is reset. Both cases clear
                        // "nowdown" on row 0 so another voice download can start.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).get("id").toString().equals(value))
                                if ((boolean) items.get(i).get("download")) {
                                    items.get(i).put("downloaded", true);
                                    items.get(i).put("download", false);
                                    items.get(0).put("nowdown", "");
                                }
                            if (value.equals("error"))
                                if ((boolean) items.get(i).get("download")) {
                                    items.get(i).put("download", false);
                                    items.get(0).put("nowdown", "");
                                }
                        }
                        ((FindListAdapter) listView.getAdapter()).notifyDataSetChanged();
                        break;
                }
            }
        };
        // Registered with a broadcast permission, so only senders holding that permission reach
        // this receiver; onDestroy unregisters it.
        IntentFilter intFilt = new IntentFilter("org.lorratec.judgeaz.busstoplist");
        registerReceiver(receiver, intFilt, "org.lorratec.judgeaz.busstop.permission.BROADCAST", null);
    }
    // Offers to clear the current selection: the positive button sets the selected id to empty and
    // redraws, and the negative button just closes.
    final void showUnselectDialog(String id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FindListActivity.this);
        builder.setMessage(R.string.need_unselect)
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("Снять", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((FindListAdapter) listView.getAdapter()).setSelectedId("");
                                ((FindListAdapter) listView.getAdapter()).notifyDataSetChanged();
                            }

                        }

                );

        AlertDialog alert = builder.create();
        alert.show();
    }
    // Builds the same query form as the search box. For example, text "ab" with the
    // downloaded-only flag set becomes "ab~downloaded=true".
    private void applyFilter() {
        String query = filterText;
        if (downloadedOnly)
            query = query.concat("~downloaded=true");
        ((FindListAdapter)listView.getAdapter()).getFilter().filter(query);
    }
    // Maps the mode to loadItems arguments. For example, in city mode with parentId "ru", it reads
    // "citys_ru", takes its "citys" array, and treats "routes_ru_<id>" files as downloads. Route
    // and voice prefixes also include the "iclang" preference, and voice adds "iccity". An empty
    // or unknown mode loads nothing.
    private void loadCurrentList(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String prefixStr="",itemsArrName="",intentTypeStr="",itemArrId="";
        String [] fields = new String[]{},fieldsDescr = new String[]{},newFields= new String[]{};
        switch (loadAction) {
            case "loadlang":
                prefixStr = "langs";
                itemsArrName = "items";
                intentTypeStr = "citys_";
                itemArrId = "val";
                fields = new String[]{"term"};
                fieldsDescr = new String[]{"term","val"};
                newFields = new String[]{};

                break;
            case "loadcity":
                prefixStr = "citys_"+parentId;
                itemsArrName = "citys";
                intentTypeStr = "routes_"+parentId+"_";
                itemArrId = "id";
                fields = new String[]{"name"};
                fieldsDescr = new String[]{"region"};
                newFields = new String[]{};

                break;
            case "loadroute":
                prefixStr = "routes_"+sp.getString("iclang", "ru")+"_"+parentId;
                itemsArrName = "routes";
                intentTypeStr ="stations_"+sp.getString("iclang", "ru")+"_"+parentId+"_";
                // Route ids come from the "routes" array, so a route row's id looks like "5_17".
                itemArrId = "routes";
                fields = new String[]{"name", "usr", "subtype"};
                fieldsDescr = new String[]{"from", "to", "dt"};
                newFields = new String[]{"subtype", "usr"};

                break;
            case "loadvoice":
                prefixStr = "voices_"+sp.getString("iclang", "ru")+"_"+
                        sp.getString("iccity", "")+"_"+parentId ;
                itemsArrName = "arr";
                intentTypeStr = "voice";
                itemArrId = "id";
                fields = new String[]{"title"};
                fieldsDescr = new String[]{"name"};
                newFields = new String[]{"crc"};
                break;
            default:
                return;
        }



        loadItems(prefixStr, itemsArrName, intentTypeStr, itemArrId, fields, fieldsDescr, newFields);

    }
    // Collects the station and phrase files of the pack with this id. It then checks every other
    // route's voices_ list, skipping this route's own: where the same pack there has a matching
    // stored checksum, entries with the same id and the same filename are dropped from the delete
    // set. The remaining files are deleted from voice/, so audio still used elsewhere survives.
    private void deleteUnmatchedFiles(final String routeKey, final String id) {
        HashMap<String,String> stationFiles = new HashMap<>();
        HashMap<String,String> phraseFiles = new HashMap<>();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        for( int i = 0; i < items.size(); i++) {
            // Ids are compared as objects; the text-to-speech row's id is an Integer, so it never
            // matches a String id.
            if (items.get(i).get("id").equals(id)) {
                stationFiles.putAll((HashMap<String,String>)items.get(i).get("stations"));
                phraseFiles.putAll((HashMap<String,String>)items.get(i).get("phrases"));
            }
        }
        if (!stationFiles.isEmpty() || !phraseFiles.isEmpty()) {
            String path = getFilesDir().getAbsoluteFile().getPath();
            File directory = new File(path);
            String[] files = directory.list(new FilenameFilter() {
                public boolean accept(File directory, String fileName) {
                    return fileName.startsWith("voices_");
                }
            });

            for (int i = 0; i != files.length; ++i) {


                // This route's own list is skipped because its pack is the one being removed.
                if (files[i].equals("voices_" + routeKey))
                    continue;
                String jresult = readFile(files[i]);

                JSONObject jobject = null;
                try {
                    Object json = new JSONTokener(jresult).nextValue();
                    if (json instanceof JSONObject)
                        jobject = new JSONObject(jresult);
                } catch (JSONException e) {
                    Log.e(logTag, e.getMessage());
                }
                JSONArray jsonArray = null;
                if (jobject != null) {
                    jsonArray = jobject.optJSONArray("arr");
                }
                for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                    if (jsonArray.optJSONObject(i1).optString("id").equals(id)) {
                        jobject = jsonArray.optJSONObject(i1);
                        break;
                    }
                }
                // The checksum key follows the same "crc"+list file+"_"+id scheme as loadItems, so
                // only copies recorded as fully downloaded protect files.
                if (!sp.getString("crc" + files[i] + "_" + id, "0").equals(jobject.optString("crc")))
                    continue;

                JSONArray stationArray = jobject.optJSONArray("stations");
                if (!stationFiles.isEmpty()) {
                    for (int si = 0; si < stationArray.length(); si++) {
                        String key = stationArray.optJSONObject(si).optString("station_id");
                        // A file is kept only when the same station id maps to the same filename
                        // in the other list.
                        if (stationFiles.containsKey(key))
                            if (stationFiles.get(key).equals(
                                    stationArray.optJSONObject(si).optString("filename")
                            ))
                                stationFiles.remove(key);
                    }
                }
                JSONArray phraseArray = jobject.optJSONArray("phrases");
                if (!phraseFiles.isEmpty()) {
                    for (int si = 0; si < phraseArray.length(); si++) {
                        String key = phraseArray.optJSONObject(si).optString("idn");
                        if (phraseFiles.containsKey(key))
                            if (phraseFiles.get(key).equals(
                                    phraseArray.optJSONObject(si).optString("filename")
                            ))
                                phraseFiles.remove(key);
                    }
                }
            }

            Log.v(logTag,stationFiles.toString());
            if (!stationFiles.isEmpty()) {

                String[] files1 = new String[stationFiles.size()];
                files1 = stationFiles.keySet().toArray(files1);

                for (int i = 0; i != files1.length; ++i) {
                    final File file1 = new File(getFilesDir() + "/voice/" + stationFiles.get(files1[i]));

                    // The result of delete is not checked; a file that cannot be removed is
                    // silently left.
                    if (file1.exists()){
                        file1.delete();
                    }
                }
            }
            if (!phraseFiles.isEmpty()) {

                String[] files1 = new String[phraseFiles.size()];
                files1 = phraseFiles.keySet().toArray(files1);

                for (int i = 0; i != files1.length; ++i) {
                    final File file1 = new File(getFilesDir() + "/voice/" + phraseFiles.get(files1[i]));

                    if (file1.exists()){
                        file1.delete();
                    }
                }
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_findlist, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.fm_search).getActionView();

        // Each keystroke stores the raw text and re-filters with the downloaded condition appended
        // when the flag is on, the same query applyFilter builds.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                return false;
            }

            @Override
            public boolean onQueryTextChange(String queryStr) {
                filterText = queryStr;
                queryStr = filterText;

                if (downloadedOnly)
                    queryStr = queryStr.concat("~downloaded=true");
                ((FindListAdapter)listView.getAdapter()).getFilter().filter(queryStr);

                return false;
            }
        });
        // Stored so the receiver can change the refresh group's visibility later.
        optionsMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        switch (id) {
            case R.id.fm_download:
                // Flips the downloaded-only flag, re-filters with the saved search text, and sets
                // the icon from the new state.
                downloadedOnly = !downloadedOnly;
                applyFilter();
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.draw_ic_download, typedValue, true);
                final int draw_ic_download = typedValue.resourceId;
                typedValue = new TypedValue();
                getTheme().resolveAttribute(R.attr.draw_ic_download, typedValue, true);
                final int draw_ic_db_edit = typedValue.resourceId;
                item.setIcon(downloadedOnly ? draw_ic_download : draw_ic_db_edit);
                break;
            case R.id.fm_update:
                // Asks the loader to update the current mode with an empty "idload", so the
                // request names no single entry.
                intent = new Intent("org.lorratec.judgeaz.busstoploc").
                        putExtra("type", "updatedata").
                        putExtra("whatload", loadAction).putExtra("idload","");
                sendBroadcast(intent);
                break;

        }
        return super.onOptionsItemSelected(item);
    }




    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Re-applies the visibility last reported by the loader whenever the menu is prepared
        // again.
        menu.setGroupVisible(R.id.fm_group,groupvis);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Redraws the rows from the current row maps when the activity comes back to the front.
        super.onResume();
        ((FindListAdapter)listView.getAdapter()).notifyDataSetChanged();
    }

}
