package com.Melrario.dao;

parcelable PhraseItem;
