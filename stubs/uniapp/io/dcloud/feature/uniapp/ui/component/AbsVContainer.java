// Stand-in for the uni-app SDK (not served by any registry): only what EpiiCamera and the host call.
package io.dcloud.feature.uniapp.ui.component;

/** The component's parent container on the page; nothing here reads it. */
public class AbsVContainer {
}
