/*
 * Builds a one-sentence caption for an Upload from its date, location and tagged people.
 */
package com.jalbetix.shoebox.data;

import com.jalbetix.shoebox.communication.Person;
import com.jalbetix.shoebox.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class Madlibs {

    private Upload upload;

    public Madlibs(Upload upload){
        this.upload = upload;
    }

    /**
     * Returns null when there is no date, location or tag. Example: a full date, location "Paris"
     * and tags Ann and Bob give "Taken on <date string> in Paris with Ann and Bob."; a date
     * without a day uses "around" instead of "on".
     */
    public String madlibsText(){
        if(!hasMadlibsData()) return null;

        List<String> text = new ArrayList<>();
        text.add("Taken");
        if(upload.hasDate()) {
            if(upload.getDay() == null) {
                text.add("around");
            }
            else {
                text.add("on");
            }
            text.add(upload.getDateString());
        }
        if(upload.hasLocation()){
            text.add("in");
            text.add(upload.getLocation());
        }

        if(upload.getTags().size() > 0) {
            text.add("with");
            List<String> names = new ArrayList<>();
            for (Person p : upload.getTags()) {
                names.add(p.name);
            }
            text.add(Util.join(names, " and "));
        }

        return Util.join(text, " ") + ".";
    }

    public boolean hasMadlibsData(){
        return upload.hasDate() || upload.hasLocation() || upload.getTags().size() > 0;
    }
}
