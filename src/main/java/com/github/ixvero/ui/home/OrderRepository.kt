/*
 * Declares OrderRepository as an empty class with no members.
 */
package com.github.ixvero.ui.home

class OrderRepository
