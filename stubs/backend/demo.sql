-- Starting data of the backend stand-in's client accounts, sent by client_init; the lines below are the accounts (name, password).
-- Each account has its own device names and relay log: SyncTest's tablets push their rows to sync and reinstall, not to demo.
-- account demo demo
-- account sync demo
-- account reinstall demo
INSERT INTO printers (id, name, ip) VALUES (1, 'Kitchen', '127.0.0.1');
INSERT INTO printers (id, name, ip) VALUES (2, 'Bar', '127.0.0.1');
INSERT INTO printers (id, name, ip) VALUES (-1, 'Bill', '127.0.0.1');
INSERT INTO categories (id, name, visible, status, printer_id, print_count, stand, sort) VALUES (1, 'Drinks', 'Y', 1, 2, 1, 'Y', 1);
INSERT INTO categories (id, name, visible, status, printer_id, print_count, stand, sort) VALUES (2, 'Main dishes', 'Y', 1, 1, 2, 'N', 2);
INSERT INTO categories (id, name, visible, status, printer_id, print_count, stand, sort) VALUES (3, 'Desserts', 'Y', 1, 1, 1, 'N', 3);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (1, 'Espresso', 1, 150, 490, 27, 27, 'N', 'Y', 2, 50, 'Y', 1);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (2, 'Cappuccino', 1, 200, 690, 27, 27, 'N', 'Y', 2, 50, 'Y', 2);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (3, 'Mineral water 0.5 l', 1, 120, 450, 27, 27, 'N', 'Y', 2, 40, 'Y', 3);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (4, 'Cola 0.33 l', 1, 180, 590, 27, 27, 'N', 'Y', 2, 40, 'Y', 4);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (5, 'Draught beer 0.5 l', 1, 300, 990, 27, 27, 'N', 'Y', 2, 60, 'Y', 5);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (6, 'Goulash soup', 2, 600, 2490, 5, 27, 'N', 'N', 2, 0, 'Y', 1);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (7, 'Chicken paprikash', 2, 900, 3490, 5, 27, 'N', 'N', 2, 0, 'Y', 2);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (8, 'Vegetable stew', 2, 500, 2290, 5, 27, 'N', 'N', 2, 0, 'Y', 3);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (9, 'Pancake', 3, 250, 1290, 5, 27, 'N', 'N', 2, 0, 'Y', 1);
INSERT INTO items (id, name, category_id, price_in, price_out, vat, vat_togo, recipe, stand, quantity_id, optimal_amount, visible, sort) VALUES (10, 'Apple strudel', 3, 280, 1190, 5, 27, 'N', 'N', 2, 0, 'Y', 2);
INSERT INTO users (id, name, email, password, right_id, discount) VALUES (1, 'Boss', 'boss@demo.example', 'b59c67bf196a4758191e42f76670ceba', 2, 20);
INSERT INTO users (id, name, email, password, right_id, discount) VALUES (2, 'Waiter', 'waiter@demo.example', '934b535800b1cba8f96a5d72f72f1611', 3, 0);
INSERT INTO desks (id, name, pos_x, pos_y, visible) VALUES (1, 'T1', 40, 40, 'Y');
INSERT INTO desks (id, name, pos_x, pos_y, visible) VALUES (2, 'T2', 200, 40, 'Y');
INSERT INTO desks (id, name, pos_x, pos_y, visible) VALUES (3, 'T3', 360, 40, 'Y');
INSERT INTO desks (id, name, pos_x, pos_y, visible) VALUES (4, 'T4', 40, 200, 'Y');
INSERT INTO desks (id, name, pos_x, pos_y, visible) VALUES (5, 'T5', 200, 200, 'Y');
INSERT INTO desks (id, name, pos_x, pos_y, visible) VALUES (6, 'T6', 360, 200, 'Y');
INSERT INTO payment_type (id, name) VALUES (14, 'Cash');
INSERT INTO payment_type (id, name) VALUES (15, 'Bank card');
INSERT INTO payment_type (id, name) VALUES (16, 'Other');
INSERT INTO payment_type (id, name) VALUES (2, 'Regular guest');
INSERT INTO payment_type (id, name) VALUES (3, 'Transfer');
INSERT INTO payment_type (id, name) VALUES (4, 'Euro');
INSERT INTO payment_type (id, name) VALUES (5, 'SZEP card');
INSERT INTO quantity_type (id, name) VALUES (1, 'kg');
INSERT INTO quantity_type (id, name) VALUES (2, 'pcs');
INSERT INTO quantity_type (id, name) VALUES (3, 'l');
INSERT INTO quantity_type (id, name) VALUES (4, 'weighed');
INSERT INTO quantity_type (id, name) VALUES (5, 'free price');
INSERT INTO quantity_type (id, name) VALUES (6, 'service charge');
INSERT INTO environment_prop (id, env_key, value) VALUES (1, 'client_scheme', 'wt');
INSERT INTO environment_prop (id, env_key, value) VALUES (2, 'sync.max.delay', '5');
INSERT INTO environment_prop (id, env_key, value) VALUES (3, 'printer.printed.order.nr', '1');
INSERT INTO environment_prop (id, env_key, value) VALUES (4, 'euro.exchange.rate', '400');
INSERT INTO environment_prop (id, env_key, value) VALUES (5, 'printer.header.client.name', 'Demo Bistro');
INSERT INTO environment_prop (id, env_key, value) VALUES (6, 'printer.header.client.address', '1 Main Street, Budapest');
INSERT INTO environment_prop (id, env_key, value) VALUES (7, 'printer.show.date.on.bill', 'Y');
INSERT INTO environment_prop (id, env_key, value) VALUES (8, 'printer.show.comment.on.bill', 'Y');
INSERT INTO environment_prop (id, env_key, value) VALUES (9, 'printer.show.currency.on.bill', 'Y');
INSERT INTO environment_prop (id, env_key, value) VALUES (10, 'printer.custom.header.txt', 'Welcome!');
INSERT INTO environment_prop (id, env_key, value) VALUES (11, 'printer.custom.footer.txt', 'Thank you for your visit');
INSERT INTO environment_prop (id, env_key, value) VALUES (12, 'printer.auto.add.service.charge', 'N');
INSERT INTO environment_prop (id, env_key, value) VALUES (13, 'printer.show.optional.servicecharge', 'N');
