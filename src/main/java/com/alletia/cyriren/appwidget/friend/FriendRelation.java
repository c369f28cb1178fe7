/*
 * Gson maps the string codes for a friend's relation to these constants, and getEntries() lists
 * them in declaration order.
 */
package com.alletia.cyriren.appwidget.friend;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

@Keep
public enum FriendRelation {
   /**
    * The serialized names are codes, not ordinals. WIDGET_SVR_CFG is written as "10" even though
    * its ordinal is 8, so never convert these codes with values()[n].
    */
   @SerializedName("0")
   WIDGET_FRIEND_RELATION_UNKNOWN,
   @SerializedName("1")
   WIDGET_FRIEND_RELATION_LOVER,
   @SerializedName("2")
   WIDGET_FRIEND_RELATION_FRIEND,
   @SerializedName("3")
   WIDGET_FRIEND_RELATION_SISTER,
   @SerializedName("4")
   WIDGET_FRIEND_RELATION_BROTHER,
   @SerializedName("5")
   WIDGET_FRIEND_RELATION_FAMILY,
   @SerializedName("6")
   WIDGET_CORPS_MEMBER,
   @SerializedName("6")
   WIDGET_RECENT_TEAMMATE,
   @SerializedName("10")
   WIDGET_SVR_CFG;

   private static final EnumEntries<FriendRelation> entries;

   static {
      entries = EnumEntriesKt.enumEntries(values());
   }

   public static EnumEntries<FriendRelation> getEntries() {
      return entries;
   }
}
