/*
 * Counts pop-ups shown today in fixed four-hour slots and decides whether another pop-up may be
 * shown. All state lives in two static fields: popUpTracker maps today's formatted date to
 * per-slot counts, and slots holds the hour boundaries that map an hour to a slot name. Every read
 * and increment first calls setPopUpTracker, which starts a fresh day when needed and drops older
 * dates. The two public checks read the frequency_setting preference: 0 turns pop-ups off, and 1
 * means a slot is never full and every call qualifies.
 */
package com.zenvavex.mycall.helpers;

import android.app.Application;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class PopUpTracker extends Application {
    private static final int SLOT_INTERVAL = 4;
    private static final int START_DAY = 0;
    private static final int END_DAY = 23;
    /**
     * Only used as the initial capacity of each day's slot map; the map itself grows to hold the
     * six slots built below.
     */
    private static final int MAX_SLOT = 4;
    private static final String SLOT_PREPEND = "SLOT_";
    /**
     * Slot start hours plus a closing bound, for example [0, 4, 8, 12, 16, 20, 24] after a
     * rebuild.
     */
    private static ArrayList<Integer> slots;
    private static HashMap<String, HashMap<String, Integer>> popUpTracker;

    /**
     * Passing true discards all counts and boundaries, so the current day starts again from zero.
     */
    public static void setPopUpTracker(boolean refreshData){
        if(refreshData){
            popUpTracker = null;
            slots = null;
        }

        if(popUpTracker == null)
            popUpTracker = new HashMap<>();


        if(slots == null) {
            slots = new ArrayList<>();
        }

        String todayDate = getTodayDate();

        // Only a date with no entry gets a new slot map, so counts survive repeated calls within
        // the same day.
        if(popUpTracker.get(todayDate) == null){
            HashMap<String, Integer> slotMap = new HashMap<>(MAX_SLOT);
            // Slot boundaries are rebuilt for the new day
            slots.clear();
            int slotCounter = START_DAY, i=1;
            // Trace: slotCounter takes 0, 4, 8, 12, 16 and 20, giving SLOT_1 to SLOT_6, each set
            // to 0; it then becomes 24 and the loop ends.
            while(slotCounter <= END_DAY){
                slotMap.put(SLOT_PREPEND+i,0);
                slots.add(slotCounter);
                slotCounter = SLOT_INTERVAL * i++;
            }

            // Adds the closing bound 24 so getSlotName can test the last slot as 20 <= hour < 24.
            slots.add(slotCounter);
            popUpTracker.put(todayDate,slotMap);
        }

        cleanUp();

    }

    private static void cleanUp(){
        String todayDate = getTodayDate();
        ArrayList<String> datesToRemove = new ArrayList<>();

        // A single key must be today's entry, which was just ensured, so nothing is scanned.
        if(popUpTracker.keySet().size() != 1) {
            // Remove data of old dates
            for (String date : popUpTracker.keySet()) {
                if(!date.equalsIgnoreCase(todayDate))
                    datesToRemove.add(date);
            }
        }


        // Remove from map
        for(String date: datesToRemove)
            popUpTracker.remove(date);
    }

    private static String getTodayDate(){
        Date d = Calendar.getInstance().getTime();
        // Keys depend on the default locale's month abbreviations, and every lookup builds them
        // with this same format.
        SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");
        return df.format(d);
    }

    private static int getSlotPopUpCount(int hour){
        setPopUpTracker(false);

        HashMap<String,Integer> slotMap = popUpTracker.get(getTodayDate());

        // For hour 13 the slot name is SLOT_4, since 12 <= 13 < 16.
        return slotMap.get(getSlotName(hour));
    }

    public static void increasePopUpCount(){
        int currentHour = getCurrentHour();
        setPopUpTracker(false);
        // The hour is read once, so the count that is read and the count that is written belong to
        // the same slot, even across a slot boundary.
        popUpTracker.get(getTodayDate()).put(getSlotName(currentHour), getSlotPopUpCount(currentHour)+1);
    }

    /**
     * Returns null when slots has not been built or the hour lies outside every [start, end) pair.
     */
    private static String getSlotName(int currentHour){
        String slotName = null;
        if(slots != null) {
            for (int i = 0; i < slots.size() - 1; i++) {
                int startHour = slots.get(i);
                int endHour = slots.get(i + 1);

                if (currentHour >= startHour && currentHour < endHour)
                    slotName = SLOT_PREPEND + (i+1);
            }
        }
        return slotName;
    }

    private static int getCurrentHour(){
        Date date = new Date();
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static boolean isAllPopUpDoneForSlot(Context context){
        boolean allPopUpDone = true;
        // Falls back to "5" when nothing is stored; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int maxPopUpInSlot = Integer.parseInt(MyCallHelper.getSharedPrefs(context,"frequency_setting","5"));

        // Example with the default 5: after five increments in the current slot the count reaches
        // 5 and the slot counts as full.
        if(maxPopUpInSlot == 0)
            allPopUpDone = true;
        else if(maxPopUpInSlot == 1)
            allPopUpDone = false;
        else
            allPopUpDone = getSlotPopUpCount(getCurrentHour()) >= maxPopUpInSlot;
        return allPopUpDone;
    }

    public static boolean isCallForPopUp(Context context,HashMap<String,String> callData,long callDuration){
        boolean isCallForPopUP = true;

        int maxPopUpInSlot = Integer.parseInt(MyCallHelper.getSharedPrefs(context,"frequency_setting","5"));

        if(maxPopUpInSlot == 0)
            isCallForPopUP = false;
        else if(maxPopUpInSlot == 1)
            isCallForPopUP = true;
        else {
            int startStrength = MyCallHelper.getIntFromHM(callData, "start_signal");
            int endStrength = MyCallHelper.getIntFromHM(callData, "end_signal");

            // A start or end signal strength from -80 to -60 inclusive, for example -70 at start,
            // suppresses the pop-up.
            if( (startStrength >= -80 && startStrength <= -60)
            || (endStrength >= -80 && endStrength <= -60))
                 isCallForPopUP = false;

            // A duration of 900 or more overrides the signal rule and always asks for a pop-up.
            if(callDuration >= 900)
                isCallForPopUP = true;

        }
        return isCallForPopUP;
    }
}
