/*
 * Callback interface through which a status refresh hands over the affected Purchase.
 */
package com.pelvovex.aninopurchasinggoogle.listener;

import com.pelvovex.aninopurchasinggoogle.purchasing.Purchase;

public interface RefreshStatusListener {
 public void onRefreshStatus(Purchase currAction);	
}
