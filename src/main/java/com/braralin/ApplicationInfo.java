/*
 * Holds one launchable app's icon, label and launch intent. Two entries count as equal when their
 * labels and launch component class names match, so duplicates collapse in hashed collections.
 */
package com.braralin;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

class ApplicationInfo {
    Drawable icon;
    CharSequence label;
    Intent intent;

    /**
     * Builds a MAIN/LAUNCHER intent aimed at the given component. setFlags replaces any earlier
     * flags rather than adding to them.
     */
    final void setLaunchIntent(ComponentName cn, int launchFlags) {
        intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        intent.setFlags(launchFlags);
    }

    @Override
    public boolean equals(Object o) {
        if(this == o)
            return true;

        if(!(o instanceof ApplicationInfo))
            return false;

        ApplicationInfo ai = (ApplicationInfo)o;

        return label.equals(ai.label) && intent.getComponent().getClassName().equals(ai.intent.getComponent().getClassName());
    }

     @Override
     public int hashCode() {
        int hash=0, ref=0;

        if (label != null)  {
            hash = label.hashCode();
        }

        String className = intent.getComponent().getClassName();
        if (className != null) {
            ref = className.hashCode();
        }

        // Combines the label hash and the class name hash with the usual 31 multiplier, matching
        // the two fields that equals compares.
        hash = 31*hash + ref;

        return hash;
    }
}
