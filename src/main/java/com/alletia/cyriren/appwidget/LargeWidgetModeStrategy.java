/*
 * Declares a strategy for the large widget mode: requesting data for a widget, correcting its
 * current type, testing modes, giving fallback content and deserializing replies. The nested
 * factory picks one of three implementations from the WidgetConfigMgr flags.
 */
package com.alletia.cyriren.appwidget;

import android.content.Context;
import android.content.Intent;

import com.alletia.cyriren.appwidget.base.BaseWidgetReply;
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr;

public interface LargeWidgetModeStrategy {
    void request(final Context context, int widgetId, String isRealLoad, WidgetCommonType.WidgetInternalType targetType);
    WidgetCommonType.WidgetInternalType tryFixCurWidgetType(Intent intent, BaseWidgetReply widgetReply, WidgetCommonType.WidgetInternalType curType);

    boolean isFriendWidget(BaseWidgetReply baseWidgetReply, WidgetCommonType.WidgetInternalType widgetType);
    boolean isWowWidget(BaseWidgetReply baseWidgetReply, WidgetCommonType.WidgetInternalType widgetType);
    boolean isWelcomeMode(BaseWidgetReply reply);
    boolean isLeisureMode(BaseWidgetReply reply);

    boolean getEnableCombineWidget();
    boolean getEnableSmartWidget();

    String fallbackDefaultContent(WidgetCommonType.WidgetInternalType typeToFallback);
    String getWidgetTypeString();
    BaseWidgetReply deserializeReply(String content, WidgetCommonType.WidgetInternalType widgetType);

    final class StrategyFactory {
        static final StrategyFactory INSTANCE = new StrategyFactory();
        private StrategyFactory(){}

        /**
         * Smart mode is checked first, so it wins even when the combine flag is also set. Only
         * with smart mode off does the combine flag choose between the combined and the
         * independent strategy.
         */
        public final LargeWidgetModeStrategy create() {
            if (WidgetConfigMgr.INSTANCE.enableSmartWidget()) {
                return new SmartWidgetStrategy();
            }
            return WidgetConfigMgr.INSTANCE.combineWidget() ? new CombineWidgetStrategy() : new IndependentWidgetStrategy();
        }
    }
    /**
     * Interface fields are implicitly public static final, so callers reach the single factory as
     * LargeWidgetModeStrategy.Companion.
     */
    LargeWidgetModeStrategy.StrategyFactory Companion  = StrategyFactory.INSTANCE;
}
