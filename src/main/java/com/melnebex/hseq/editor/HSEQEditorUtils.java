/*
 * Turns JSON template strings into editor model objects. fastjson first binds each JSON object,
 * and then its label, option and child lists are parsed by hand and set through setters. Form
 * templates are read either into a column-keyed map of fields for one report or to look up the
 * title of a single field; a separate array yields IAEditor entries with their checkpoints. Labels
 * exist per language, and the label selection maps the language stored in preferences through
 * getDBLanguage to pick one. No state is kept between calls.
 */
package com.melnebex.hseq.editor;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.editor.model.IACheckpoint;
import com.melnebex.hseq.editor.model.IAEditor;
import com.melnebex.hseq.models.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class HSEQEditorUtils {

    /**
     * Builds one HSEQField per entry in the chosen form's "fields" array, with its labels, options
     * and nested option children parsed into model lists. A null or empty template returns an
     * empty map and leaves report untouched. Otherwise, report's attr2 is overwritten with the
     * form's id as a string.
     */
    public static Map<String, HSEQField> getHSEQFieldMap(Report report, String hseqTemplate, int templateId) {
        Map<String, HSEQField> hseqs = new HashMap<String, HSEQField>();

        if (hseqTemplate == null || hseqTemplate.length() == 0) {
            return hseqs;
        }

        JSONArray hseqObjs = JSON.parseArray(hseqTemplate);

        // templateId is 1-based
        JSONObject formObj = hseqObjs.getJSONObject(templateId - 1);
        // The report records which form it was built from; the form object must have an "id",
        // because toString() is called on it.
        report.setAttr2(formObj.get("id").toString());
        JSONArray fields = formObj.getJSONArray("fields");

        if (fields.size() > 0) {
            for (int t = 0; t < fields.size(); t++) {

                JSONObject obj = (JSONObject) fields.get(t);
                // The generic bind fills the plain members; the label, option and child lists are
                // then parsed explicitly and set, replacing whatever the bind left in those
                // members.
                HSEQField hseq = JSON.parseObject(obj.toJSONString(), HSEQField.class);

                // Every field must carry a "label" array, because its size is read without a null
                // check.
                JSONArray labels = obj.getJSONArray("label");

                ArrayList<HSEQLabel> hseqLabels = new ArrayList<HSEQLabel>();

                for (int n = 0; n < labels.size(); n++) {
                    HSEQLabel hseqLabel = JSON.parseObject(labels.getString(n), HSEQLabel.class);
                    hseqLabels.add(hseqLabel);
                }

                hseq.setLabels(hseqLabels);

                // dropdown2 adds a second label list from "label2", and dropdown3 also needs
                // "label3"; other types skip both.
                if (hseq.getType().equals("dropdown2") || hseq.getType().equals("dropdown3")) {
                    JSONArray labels2 = obj.getJSONArray("label2");

                    ArrayList<HSEQLabel> hseqLabels2 = new ArrayList<HSEQLabel>();

                    for (int n = 0; n < labels2.size(); n++) {
                        HSEQLabel hseqLabel2 = JSON.parseObject(labels2.getString(n), HSEQLabel.class);
                        hseqLabels2.add(hseqLabel2);
                    }

                    hseq.setLabel2s(hseqLabels2);

                    if (hseq.getType().equals("dropdown3")) {
                        JSONArray labels3 = obj.getJSONArray("label3");

                        ArrayList<HSEQLabel> hseqLabels3 = new ArrayList<HSEQLabel>();

                        for (int n = 0; n < labels3.size(); n++) {
                            HSEQLabel hseqLabel3 = JSON.parseObject(labels3.getString(n), HSEQLabel.class);
                            hseqLabels3.add(hseqLabel3);
                        }

                        hseq.setLabel3s(hseqLabels3);
                    }
                }

                // Options are optional: a field without "options" keeps whatever the bind set.
                // Each option present must have a "text" array for its labels.
                JSONArray options = (JSONArray) obj.get("options");
                if (options != null) {

                    ArrayList<HSEQOption> hseqOptions = new ArrayList<HSEQOption>();

                    for (int s = 0; s < options.size(); s++) {
                        JSONObject option = options.getJSONObject(s);

                        HSEQOption hseqOption = JSON.parseObject(option.toJSONString(), HSEQOption.class);
                        JSONArray optionlabels = option.getJSONArray("text");

                        ArrayList<HSEQLabel> hseqOptionLabels = new ArrayList<HSEQLabel>();

                        for (int n = 0; n < optionlabels.size(); n++) {
                            HSEQLabel hseqLabel = JSON.parseObject(optionlabels.get(n).toString(), HSEQLabel.class);
                            hseqOptionLabels.add(hseqLabel);
                        }

                        hseqOption.setLabels(hseqOptionLabels);

                        // Only two- and three-level dropdowns get children here; they always
                        // receive a list, which is empty when the option has no "children".
                        if (hseq.getType().equals("dropdown2") || hseq.getType().equals("dropdown3")) {
                            JSONArray children = (JSONArray) option.get("children");

                            ArrayList<HSEQOption> hseqChildren = new ArrayList<HSEQOption>();
                            if (children != null) {
                                for (int p = 0; p < children.size(); p++) {
                                    JSONObject child = children.getJSONObject(p);
                                    HSEQOption hseqOption2 = JSON.parseObject(child.toJSONString(), HSEQOption.class);
                                    JSONArray labels2 = child.getJSONArray("text");

                                    ArrayList<HSEQLabel> hseqOption2Labels = new ArrayList<HSEQLabel>();

                                    for (int n = 0; n < labels2.size(); n++) {
                                        HSEQLabel hseqLabel2 = JSON.parseObject(labels2.get(n).toString(), HSEQLabel.class);
                                        hseqOption2Labels.add(hseqLabel2);
                                    }

                                    // For dropdown3, a second level of children is read from each
                                    // child; a child without "children" gets no list set here.
                                    if (hseq.getType().equals("dropdown3")) {
                                        JSONArray children2 = (JSONArray) child.get("children");
                                        ArrayList<HSEQOption> hseqChildren2 = new ArrayList<HSEQOption>();
                                        if (children2 != null) {
                                            for (int c2 = 0; c2 < children2.size(); c2++) {
                                                JSONObject child2 = children2.getJSONObject(c2);

                                                HSEQOption hseqOption3 = JSON.parseObject(child2.toJSONString(), HSEQOption.class);
                                                JSONArray labels3 = child2.getJSONArray("text");

                                                ArrayList<HSEQLabel> hseqOption3Labels = new ArrayList<HSEQLabel>();
                                                for (int n = 0; n < labels3.size(); n++) {
                                                    HSEQLabel hseqLabel3 = JSON.parseObject(labels3.get(n).toString(), HSEQLabel.class);
                                                    hseqOption3Labels.add(hseqLabel3);
                                                }

                                                hseqOption3.setLabels(hseqOption3Labels);

                                                hseqChildren2.add(hseqOption3);
                                            }


                                            hseqOption2.setChildren(hseqChildren2);
                                        }
                                    }

                                    hseqOption2.setLabels(hseqOption2Labels);

                                    hseqChildren.add(hseqOption2);
                                }
                            }
                            hseqOption.setChildren(hseqChildren);
                        }


                        hseqOptions.add(hseqOption);
                    }

                    hseq.setOptions(hseqOptions);
                }

                // Keyed by column, so a later field with the same column replaces an earlier one:
                // two fields with column "x" leave only the second in the map.
                hseqs.put(hseq.getColumn(), hseq);
            }
        }

        return hseqs;
    }

    /**
     * Parses a JSON array into IAEditor objects in array order, each with its "label" list and its
     * "checkpoints", whose "text" arrays become their texts. Null or empty input gives an empty
     * list. Every entry needs both arrays and every checkpoint needs a "text" array. Their
     * elements are cast to JSONObject, so they must be objects.
     */
    public static ArrayList<IAEditor> getIAEditorList(String iaEditor) {


        ArrayList<IAEditor> iaEditors = new ArrayList<IAEditor>();

        if (iaEditor == null || iaEditor.length() == 0) {
            return iaEditors;
        }

        JSONArray iaEditorObjs = JSON.parseArray(iaEditor);

        for (int t = 0; t < iaEditorObjs.size(); t++) {

            JSONObject obj = (JSONObject) iaEditorObjs.get(t);

            IAEditor ia = JSON.parseObject(obj.toJSONString(), IAEditor.class);

            JSONArray labels = obj.getJSONArray("label");

            ArrayList<HSEQLabel> hseqLabels = new ArrayList<HSEQLabel>();

            for (int n = 0; n < labels.size(); n++) {
                HSEQLabel hseqLabel = JSON.parseObject(((JSONObject) labels.get(n)).toJSONString(), HSEQLabel.class);
                hseqLabels.add(hseqLabel);
            }

            ia.setLabels(hseqLabels);

            JSONArray checkpoints = obj.getJSONArray("checkpoints");

            ArrayList<IACheckpoint> iaCheckpoints = new ArrayList<IACheckpoint>();

            for (int s = 0; s < checkpoints.size(); s++) {
                JSONObject oCheckpoint = (JSONObject) checkpoints.get(s);

                IACheckpoint iaCheckpoint = JSON.parseObject(oCheckpoint.toJSONString(), IACheckpoint.class);
                JSONArray jTexts = oCheckpoint.getJSONArray("text");

                ArrayList<HSEQLabel> iaCheckpointTexts = new ArrayList<HSEQLabel>();

                for (int n = 0; n < jTexts.size(); n++) {
                    HSEQLabel text = JSON.parseObject(((JSONObject) jTexts.get(n)).toJSONString(), HSEQLabel.class);
                    iaCheckpointTexts.add(text);
                }

                iaCheckpoint.setTexts(iaCheckpointTexts);

                iaCheckpoints.add(iaCheckpoint);
            }

            ia.setCheckpoints(iaCheckpoints);

            iaEditors.add(ia);

        }

        return iaEditors;
    }

    /**
     * A single label is returned without reading preferences. Otherwise, the stored code is mapped
     * by getDBLanguage and compared exactly with each label's language, falling back to the first
     * label. Example: stored "no" becomes "nb_NO", so from labels en_US and nb_NO the second is
     * returned. An empty list makes get(0) throw IndexOutOfBoundsException.
     */
    public static HSEQLabel getLanguageLabelByLabels(Context ctx, List<HSEQLabel> labels){
        if( labels.size() == 1 ){
            return labels.get(0);
        }

        SharedPreferencesHelper sph = new SharedPreferencesHelper(ctx);
        String language = getDBLanguage(sph.getValue(SharedPreferencesHelper.LANGUAGE));

        for( int i = 0; i < labels.size(); i++ ){
            HSEQLabel label = labels.get(i);
            if( label.getLanguage().equals(language) ){
                return label;
            }
        }
        return labels.get(0);
    }

    /**
     * Same selection as the Context overload, but it reads the language through a helper the
     * caller already holds instead of creating one per call.
     */
    public static HSEQLabel getLanguageLabelByLabels(SharedPreferencesHelper sph, List<HSEQLabel> labels){
        if( labels.size() == 1 ){
            return labels.get(0);
        }

        String language = getDBLanguage(sph.getValue(SharedPreferencesHelper.LANGUAGE));

        for( int i = 0; i < labels.size(); i++ ){
            HSEQLabel label = labels.get(i);
            if( label.getLanguage().equals(language) ){
                return label;
            }
        }
        return labels.get(0);
    }

    /**
     * Maps the short codes stored in preferences to the language values compared against labels.
     * Null or empty input falls back to the default language before mapping; "nl" stays "nl", and
     * any unlisted code passes through unchanged: "se" gives "sv_SE", while "de" stays "de".
     */
    public static String getDBLanguage(String lang) {
        if( lang == null || lang.length() == 0 ){
            lang = AppConfiguration.DEFAULT_LANG;
        }

        if (lang.equals("en")) {
            lang = "en_US";
        } else if (lang.equals("no")) {
            lang = "nb_NO";
        } else if (lang.equals("da")) {
            lang = "da_DK";
        } else if (lang.equals("se")) {
            lang = "sv_SE";
        } else if (lang.equals("nl")) {
            lang = "nl";
        }

        return lang;
    }

    /**
     * Returns the localized title of the field in the stored "HSEQEditor" template whose column,
     * column2 or column3 equals match. A null match gives "" without reading the template. Unlike
     * getHSEQFieldMap, it always looks in the first form; the first matching field wins, and no
     * match also gives "".
     */
    public static String getFieldTitleByDbId(Context ctx, String match, SharedPreferencesHelper sph) {

        if (match == null) {
            return "";
        }

        String data = sph.getValue("HSEQEditor");

        JSONArray hseqObjs = JSON.parseArray(data);
        JSONObject formObj = hseqObjs.getJSONObject(0);
        JSONArray fields = formObj.getJSONArray("fields");

        if (fields.size() > 0) {
            for (int t = 0; t < fields.size(); t++) {
                JSONObject obj = (JSONObject) fields.get(t);

                HSEQField hseq = JSON.parseObject(obj.toJSONString(), HSEQField.class);
                // column is compared without a null check, so each field must have one; column2
                // and column3 may be absent.
                if ((hseq.getColumn().equals(match)) || (hseq.getColumn2() != null && hseq.getColumn2().equals(match)) || (hseq.getColumn3() != null && hseq.getColumn3().equals(match))) {
                    JSONArray labels = (JSONArray) obj.get("label");

                    ArrayList<HSEQLabel> hseqLabels = new ArrayList<HSEQLabel>();

                    for (int n = 0; n < labels.size(); n++) {
                        HSEQLabel hseqLabel = JSON.parseObject(labels.getJSONObject(n).toJSONString(), HSEQLabel.class);
                        hseqLabels.add(hseqLabel);
                    }

                    // ctx is used only here, to pick the label in the stored app language.
                    HSEQLabel label = getLanguageLabelByLabels(ctx, hseqLabels);
                    return label.getValue();
                }
            }

        }

        return "";

    }
}
