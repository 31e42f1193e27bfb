package com.altero.pugpigbolt.net
