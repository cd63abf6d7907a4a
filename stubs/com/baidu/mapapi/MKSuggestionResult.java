/* Stand-in for the Baidu Map SDK v1 (com.baidu.mapapi): search result type the listener declares; never produced. */
package com.baidu.mapapi;

public class MKSuggestionResult {
}
