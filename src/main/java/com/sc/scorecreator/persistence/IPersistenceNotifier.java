/*
 * Callback that receives a persistence result as a plain Object.
 */
package com.sc.scorecreator.persistence;

public interface IPersistenceNotifier {

    void callback(Object object);
}
