package com.branovik.hearbysee.view;

/**
 * Intentionally empty class.
 */
class PlaceholderStub {
}
