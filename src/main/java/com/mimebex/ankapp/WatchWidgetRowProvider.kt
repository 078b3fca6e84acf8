/*
 * The five-row widget: WatchWidgetProvider with rowStyle on, registered as a receiver of its own.
 */
package com.mimebex.ankapp

class WatchWidgetRowProvider : WatchWidgetProvider() {
    override val rowStyle = true
}
