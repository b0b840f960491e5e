/*
 * Represents an ordered list of alarm steps, plus a name and a Wi-Fi SSID, and converts it to and
 * from a JSON string. getJSONRepresentation writes the object with Gson's streaming JsonWriter,
 * and loadSequence reads it back with org.json using the same keys, giving defaults to optional
 * keys that are missing. Both directions swallow exceptions. Writing returns an empty string on
 * failure, and reading stops at the first bad field, keeping whatever it had set before that.
 */
package net.dalmetia.mr2.datastore;

import com.google.gson.stream.JsonWriter;

import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmSequence {
    private static final String ALARM_SEQS_JSON = "ALARM_SEQS_JSON";

    public String sequenceName;
    /**
     * Starts empty, and loadSequence resets it to empty when the key is missing.
     */
    public String wifiLockSsid = "";
    /**
     * loadSequence appends to this list without clearing it first, so loading into an instance
     * that already has steps adds to them.
     */
    public ArrayList<AlarmSequenceItemData> seqItems = new ArrayList<AlarmSequenceItemData>();

    public AlarmSequence(){

    }

    public AlarmSequence(String JSON){
        loadSequence(JSON);
    }

    public String getJSONRepresentation() {
        String retVal = "";
        try{
            StringWriter sw = new StringWriter();
            JsonWriter writer = new JsonWriter(sw);
            // Writes one object with seq_name, wifi_lock_ssid and a seq_items array, for example
            // {"seq_name":"Morning","wifi_lock_ssid":"","seq_items":[...]}.
            writer.beginObject();
            // A null sequenceName is written as JSON null, which loadSequence reads back as a Java
            // null.
            writer.name("seq_name").value(sequenceName);
            writer.name("wifi_lock_ssid").value(wifiLockSsid);
            writer.name("seq_items").beginArray();

            for(AlarmSequenceItemData item : seqItems){
                writer.beginObject();
                writer.name("scanned_code").value(item.scannedCode);
                writer.name("tasker_intent").value(item.taskIntent);
                writer.name("tasker_intent_name").value(item.taskIntentName);
                writer.name("min_snooze").value(item.minutesSnooze);
                writer.name("tasker_intent_type").value(item.taskIntentType);
                // Written as the enum constant name, which loadSequence turns back into the enum
                // with valueOf; a null turnOffMethod throws here, and the whole result is then the
                // empty string.
                writer.name("sequence_turn_off_method").value(item.turnOffMethod.toString());
                writer.name("desc").value(item.description);

                // The nested object is written only when the step has one; when the key is absent,
                // loadSequence leaves stepExpansion unset.
                if(item.stepExpansion != null){
                    writer.name("stepExpansion").beginObject();
                    writer.name("ringtoneOverride").value(item.stepExpansion.ringtoneOverride);
                    writer.name("autorunTask").value(item.stepExpansion.autoRunEndTask);
                    writer.name("autoStopAlarm").value(item.stepExpansion.autoStopAlarm);
                    writer.name("vibrationOnOff").value(item.stepExpansion.vibrationOnOff);
                    writer.name("volume").value(item.stepExpansion.volume);
                    writer.name("fadeInMinutes").value(item.stepExpansion.fadeInMinutes);
                    writer.name("overrideEnabled").value(item.stepExpansion.overrideEnabled);
                    writer.name("secondsBeforeAutoEnd").value(item.stepExpansion.secondsBeforeAutoEnd);
                    writer.endObject();
                }

                writer.endObject();
            }
            writer.endArray();
            writer.endObject();
            writer.close();

            // Reached only when every write succeeded; any exception leaves the empty string.
            retVal = sw.toString();
        }catch(Exception ex){

        }
        return retVal;
    }

    public String getSeqName() {
        return sequenceName;
    }

    public ArrayList<AlarmSequenceItemData> getSequenceItems() {
        return seqItems;
    }

    public void loadSequence(String seqString) {
        try {
            JSONObject obj = new JSONObject(seqString);
            // seq_name must be present, and an explicit JSON null becomes a Java null instead of
            // the text "null".
            sequenceName = obj.get("seq_name") == JSONObject.NULL ? null : obj.getString("seq_name");


            if(!obj.has("wifi_lock_ssid")){
                wifiLockSsid = "";
            }else
                wifiLockSsid = obj.getString("wifi_lock_ssid");

            JSONArray seqItemObjects = obj.getJSONArray("seq_items");

            for (int i = 0; i < seqItemObjects.length(); i++) {
                JSONObject seqItemObj = seqItemObjects.getJSONObject(i);
                // scanned_code, tasker_intent and min_snooze are required; a missing one throws
                // and ends the load, keeping only the steps read before it.
                String barcode = seqItemObj.getString("scanned_code");
                String intentName = seqItemObj.getString("tasker_intent");
                String intentNamePretty = "";
                if(seqItemObj.has("tasker_intent_name"))
                    intentNamePretty = seqItemObj.getString("tasker_intent_name");

                int minutesForSnooze = seqItemObj.getInt("min_snooze");

                // JSON with no turn-off method gets SCAN.
                AlarmSequenceItemData.TurnOffMethod turnOffMethod = AlarmSequenceItemData.TurnOffMethod.SCAN;
                if(seqItemObj.has("sequence_turn_off_method"))
                    turnOffMethod = AlarmSequenceItemData.TurnOffMethod.valueOf(seqItemObj.getString("sequence_turn_off_method"));

                AlarmSequenceItemData iData = new AlarmSequenceItemData();
                iData.minutesSnooze = minutesForSnooze;
                iData.scannedCode = barcode;
                iData.taskIntent = intentName;
                iData.taskIntentName = intentNamePretty;
                // Set to 0 here, and overwritten only when tasker_intent_type is present.
                iData.taskIntentType = 0;
                iData.turnOffMethod = turnOffMethod;

                if( seqItemObj.has("tasker_intent_type"))
                    iData.taskIntentType = seqItemObj.getInt("tasker_intent_type");

                // desc must be present, but it may be JSON null.
                iData.description = seqItemObj.get("desc") == JSONObject.NULL ? null : seqItemObj.getString("desc");


                // step expansion check
                if(seqItemObj.has("stepExpansion")){
                    JSONObject stepExpansionObj = seqItemObj.getJSONObject("stepExpansion");
                    StepExpansion stepExp = new StepExpansion();

                    // Inside stepExpansion every key except secondsBeforeAutoEnd is required; a
                    // missing one drops this step and every step after it.
                    stepExp.autoRunEndTask = stepExpansionObj.getBoolean("autorunTask");
                    stepExp.autoStopAlarm = stepExpansionObj.getBoolean("autoStopAlarm");
                    stepExp.ringtoneOverride = stepExpansionObj.getString("ringtoneOverride");
                    stepExp.vibrationOnOff = stepExpansionObj.getBoolean("vibrationOnOff");
                    // Volume is stored as a JSON number, read as a double and narrowed to float.
                    stepExp.volume = (float)stepExpansionObj.getDouble("volume");
                    stepExp.fadeInMinutes = stepExpansionObj.getInt("fadeInMinutes");
                    stepExp.overrideEnabled = stepExpansionObj.getBoolean("overrideEnabled");

                    if(stepExpansionObj.has("secondsBeforeAutoEnd")){
                        stepExp.secondsBeforeAutoEnd = stepExpansionObj.getInt("secondsBeforeAutoEnd");
                    }



                    iData.stepExpansion = stepExp;
                }

                // A step is added only after all its fields have parsed, so a step that fails
                // partway is never half-added.
                seqItems.add(iData);
            }

        } catch (Exception ex) {
        }
    }
}
