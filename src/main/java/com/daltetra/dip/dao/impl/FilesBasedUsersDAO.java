package com.daltetra.dip.dao.impl;

/** Bean registered on a dev server; no API node code reads users. */
public class FilesBasedUsersDAO {
}
