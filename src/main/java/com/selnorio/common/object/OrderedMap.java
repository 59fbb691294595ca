package com.selnorio.common.object;

import java.util.LinkedHashMap;

/**
 * A map that keeps its entries in the order they were put.
 */
public class OrderedMap extends LinkedHashMap
{
}
