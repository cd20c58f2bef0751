// Stand-in for the uni-app SDK (not served by any registry): only what EpiiCamera and the host call.
package io.dcloud.feature.uniapp.ui.action;

/** The page's description of a component (its attributes and style); nothing here reads it. */
public class AbsComponentData {
}
