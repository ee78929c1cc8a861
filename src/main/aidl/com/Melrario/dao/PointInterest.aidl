package com.Melrario.dao;

parcelable PointInterest;
