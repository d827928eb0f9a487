ALTER TABLE scenario ADD active_flg %boolean DEFAULT '%true';
